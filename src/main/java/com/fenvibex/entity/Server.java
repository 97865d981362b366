/*
 * Describes a game server by name, address, user capacity, current load and the languages it
 * offers. It fills itself from a DOM element whose languages child holds one element per language.
 */
package com.fenvibex.entity;

import android.util.Log;

import com.fenvibex.packets.XmlUtil;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Server {
    public String ServerName;
    public String ServerIP;
    public int MaxUsersCount;
    public int CurrentUsersCount;
    public ArrayList<String> Languages;



    /**
     * Starts with an empty language list so FromXML can append to it.
     */
    public Server() {
        this.Languages =  new ArrayList<String>();
    }

    public Server(String servername, String server_ip, int max_users, int curr_users, ArrayList<String> langs) {
        this.ServerName = servername;
        this.ServerIP = server_ip;
        this.MaxUsersCount = max_users;
        this.CurrentUsersCount = curr_users;
        this.Languages = langs;
    }

    /**
     * Languages are appended, not replaced, so calling this twice on one object lists each
     * language twice. A missing languages child makes item(0) null, which throws after the name,
     * address and counts are already set, and the exception is logged.
     */
    public void FromXML(Element node) {

        try {

            this.ServerName = XmlUtil.DecodeXml(node.getAttribute("ServerName"));
            this.ServerIP = XmlUtil.DecodeXml(node.getAttribute("ServerIP"));
            this.MaxUsersCount =Integer.valueOf(node.getAttribute("Max"));
            this.CurrentUsersCount = Integer.valueOf(node.getAttribute("Curr"));

            Node languagesNode = node.getElementsByTagName("languages").item(0);
            NodeList nodeList = languagesNode.getChildNodes();
            // Every child must be an element carrying LangName, since a whitespace text node
            // throws on the cast and stops the loop.
            for (int i = 0; i < nodeList.getLength(); i++) {
                String language = XmlUtil.DecodeXml(((Element) nodeList.item(i)).getAttribute("LangName"));
                this.Languages.add(language);
            }
        } catch (Exception ex) {

            Log.e("Exception: Category", ex.toString());
        }
    }
}

/*
 * Holds one friend-list entry; FromXML fills the player id, username and date from a node's PId,
 * un and date attributes, then sets Keep and IsOnline to 0.
 */
package com.fenvibex.entity;

import android.util.Log;

import com.fenvibex.packets.XmlUtil;

import org.w3c.dom.Element;

public class Friend {

	public int Id;

	public int PlayerId;

	public String Username;

	public String Date;

	public int Keep;

	public int IsOnline;

	public Friend(int id, int playerId, String username, String date, int keep) {
		this.Id = id;
		this.PlayerId = playerId;
		this.Username = username;
		this.Date = date;
		this.Keep = keep;
	}

	public Friend() {
	}

	/**
	 * Id is never read from the node, and a non-numeric PId is logged and stops the remaining
	 * reads.
	 */
	public void FromXML(Element node){
		try {
			PlayerId = Integer.valueOf(node.getAttribute("PId"));
			Username = XmlUtil.DecodeXml(node.getAttribute("un"));
			Date = node.getAttribute("date");
			Keep = 0;
			IsOnline = 0;
		} catch (Exception e) {
			Log.e("Exception: Friend", e.toString());
		}
	}
	
	public void ToXML() {

	}

}

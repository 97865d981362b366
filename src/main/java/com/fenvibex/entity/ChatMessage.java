/*
 * Carries one chat line of a game and maps it to and from a chatmessage element, with the game id,
 * player id and player name as attributes and the message as the element text.
 */
package com.fenvibex.entity;

import android.util.Log;

import com.fenvibex.packets.XmlUtil;

import org.w3c.dom.Element;

public class ChatMessage {

	public int PlayerId;

	public int GameId;

	public String PName;

	public String Message;

	public ChatMessage FromXML(String xmlText) {
		return this;
	}

	/**
	 * The message becomes the element body rather than an attribute, and both it and PName are
	 * escaped with EncodeXml; FromXml reads the body back with getTextContent.
	 */
	public String ToXML() {
		StringBuilder ret = new StringBuilder("<chatmessage GId=\"");
		ret.append(this.GameId).append("\" PId=\"").append(this.PlayerId)
				.append("\" PName=\"").append(XmlUtil.EncodeXml(this.PName))
				.append("\">").append(XmlUtil.EncodeXml(this.Message))
				.append("</chatmessage>");
		return ret.toString();
	}
	
	/**
	 * PId is read first, then GId; if either is non-numeric it throws and is logged, and the name
	 * and message are left unchanged.
	 */
	public void FromXml(Element node){
		try {
			PlayerId = Integer.valueOf(node.getAttribute("PId"));
			GameId = Integer.valueOf(node.getAttribute("GId"));
			PName = XmlUtil.DecodeXml(node.getAttribute("PName"));
			Message = XmlUtil.DecodeXml(node.getTextContent());
		} catch (Exception e) {
			Log.e("Exception: class ChatMessage ", e.toString());
		}
	}
}

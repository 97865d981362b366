/*
 * Holds one category record and maps it to and from XML. FromXML(Element) reads the Id,
 * CategoryName, Desc, IsDefault and IsCustom attributes of a node, and ToXML writes them back as a
 * category element, passing the name and description through XmlUtil.
 */
package com.fenvibex.entity;

import android.util.Log;

import com.fenvibex.packets.XmlUtil;

import org.w3c.dom.Element;

public class Category {

	public int Id;

	public String CategoryName;

	public String Description;

	public int IsDefault;

	public int IsCustom;

	public Category() {
	}

	public Category(int id, String name, String desc, int isDefault, int isCustom) {
		this.Id = id;
		this.CategoryName = name;
		this.Description = desc;
		this.IsDefault = isDefault;
		this.IsCustom = isCustom;
	}

	public Category FromXML(String xmlText) {
		return this;
	}

	/**
	 * Integer.valueOf throws on a non-numeric or absent Id, IsDefault or IsCustom; the exception
	 * is logged and the fields after it keep their earlier values.
	 */
	public void FromXML(Element node){
		try {
			Id = Integer.valueOf(node.getAttribute("Id"));
			CategoryName = XmlUtil.DecodeXml(node.getAttribute("CategoryName"));
			Description = XmlUtil.DecodeXml(node.getAttribute("Desc"));
			IsDefault = Integer.valueOf(node.getAttribute("IsDefault"));
			IsCustom = Integer.valueOf(node.getAttribute("IsCustom"));
		} catch (Exception e) {
			Log.e("Exception: Category", e.toString());
		}
	}

	/**
	 * Id is written only when non-zero and the name and description only when non-null, but
	 * IsDefault and IsCustom always; e.g. Id 0, name Sport, no description, IsDefault 0, IsCustom
	 * 1 gives <category CategoryName="Sport" IsDefault="0" IsCustom="1" ></category>.
	 */
	public String ToXML() {
		String ret = "<category ";

		if (Id != 0)
			ret = ret.concat("Id=\"").concat(String.valueOf(Id)).concat("\" ");

		if (CategoryName != null)
			ret = ret.concat("CategoryName=\"")
					.concat(XmlUtil.EncodeXml(CategoryName)).concat("\" ");

		if (Description != null)
			ret = ret.concat("Desc=\"").concat(XmlUtil.EncodeXml(Description))
					.concat("\" ");

		ret = ret.concat("IsDefault=\"").concat(String.valueOf(IsDefault))
				.concat("\" ").concat("IsCustom=\"")
				.concat(String.valueOf(IsCustom)).concat("\" ")
				.concat("></category>");

		return ret;

	}

}

/*
 * Holds one player's profile and converts it to and from a flat XML element named profile. Its
 * attributes carry the id, a base64 image, escaped text fields and the numeric scores. ToXML
 * writes every attribute, using an empty value for a missing image or empty text. FromXml reads
 * the same attribute names back from a parsed DOM element, so the two must change together.
 */
package com.fenvibex.entity;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.fenvibex.base.Help;
import com.fenvibex.packets.XmlUtil;

import org.w3c.dom.Element;

public class PlayerProfile {

    public Bitmap ProfileImage; // the image of the user
    public String FirstName; // the player's first name
    public String LastName; // the player's last name
    public String Contact; // the players' contact details
    public int Gender; // the gender of the player
    public String Description; // the description that a player gives for himself

    public int Points;

    public void setBronzeStars(int bronzeStars) {
        BronzeStars = bronzeStars;
    }

    public int GoldStars;
    public int SilverStars;
    public int BronzeStars;

    public int PlayerId;

    public PlayerProfile FromXML(String xmlText) {


        return this;
    }
    /**
     * Numeric fields are always written, even when zero, so a profile produced here never reaches
     * the empty-attribute fallbacks in FromXml. Every attribute but the last ends with a space, so
     * the tag closes as bstars="0"></profile>.
     */
    public String ToXML( ) {


        StringBuilder ret = new StringBuilder();
        ret.append("<profile ");
        ret.append("PId=\"").append(this.PlayerId).append("\" ");
        // A null image becomes image="" rather than dropping the attribute, so the set of
        // attributes stays fixed.
        ret.append("image=\"").append(this.ProfileImage != null ? Help.encodeTobase64(this.ProfileImage) :  "").append("\" ");
        ret.append("fname=\"").append(!TextUtils.isEmpty(this.FirstName) ? XmlUtil.EncodeXml(this.FirstName) : "").append("\" ");
        ret.append("lname=\"").append(!TextUtils.isEmpty(this.LastName) ? XmlUtil.EncodeXml(this.LastName) : "").append("\" ");
        ret.append("contact=\"").append(!TextUtils.isEmpty(this.Contact) ? XmlUtil.EncodeXml(this.Contact) :  "").append("\" ");
        ret.append("desc=\"").append(!TextUtils.isEmpty(this.Description) ? XmlUtil.EncodeXml(this.Description) :  "").append("\" ");
        ret.append("gender=\"").append(this.Gender).append("\" ");
        ret.append("points=\"").append(this.Points).append("\" ");
        ret.append("gstars=\"").append(this.GoldStars).append("\" ");
        ret.append("sstars=\"").append(this.SilverStars).append("\" ");
        ret.append("bstars=\"").append(this.BronzeStars).append("\"");
        ret.append("></profile>");


        return ret.toString();

             }

    /**
     * DOM getAttribute returns an empty string for an absent attribute. PId is parsed without a
     * guard, so a missing or non-numeric PId throws at once, is logged, and leaves every field
     * unchanged. A failure further down leaves the earlier fields already overwritten.
     */
    public void FromXml(Element node) {

        try {

            this.PlayerId = Integer.valueOf(node.getAttribute("PId"));
            this.ProfileImage = Help.decodeBase64(node.getAttribute("image"));
            this.FirstName = XmlUtil.DecodeXml(node.getAttribute("fname"));
            this.LastName = XmlUtil.DecodeXml(node.getAttribute("lname"));
            this.Contact = XmlUtil.DecodeXml(node.getAttribute("contact"));
            this.Description = XmlUtil.DecodeXml(node.getAttribute("desc"));
            // Each numeric score keeps its current value when its attribute is empty: gender=""
            // leaves Gender as it was, while gender="x" still throws and stops the remaining
            // assignments.
            this.Gender = !"".equals(node.getAttribute("gender")) ? Integer.valueOf(node.getAttribute("gender")) : this.Gender;
            this.Points = !"".equals(node.getAttribute("points")) ? Integer.valueOf(node.getAttribute("points")) : this.Points;
            this.GoldStars = !"".equals(node.getAttribute("gstars")) ? Integer.valueOf(node.getAttribute("gstars")) : this.GoldStars;
            this.SilverStars = !"".equals(node.getAttribute("sstars")) ? Integer.valueOf(node.getAttribute("sstars")) : this.SilverStars;
            this.BronzeStars = !"".equals(node.getAttribute("bstars")) ? Integer.valueOf(node.getAttribute("bstars")) : this.BronzeStars;


        }  catch (Exception ex) {

            Log.e("Exception: PlayerProfil ", ex.toString());
        }
    }
}

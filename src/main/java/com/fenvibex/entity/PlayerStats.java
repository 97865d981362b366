/*
 * Carries one player's id, username, points and gold, silver and bronze star counts. It maps them
 * to and from a single playerStats XML element, and ToXML and FromXml use the same attribute
 * names.
 */
package com.fenvibex.entity;

import android.util.Log;

import com.fenvibex.packets.XmlUtil;

import org.w3c.dom.Element;

public class PlayerStats {
    public int PlayerId;
    public String Username;
    public int Points;
    public int GoldStar;
    public int SilverStar;
    public int BronzeStar;

    public PlayerStats(int PlayerId, String Username, int Points, int GoldStar, int SilverStar, int BronzeStar) {
        this.PlayerId = PlayerId;
        this.Username = Username;
        this.Points = Points;
        this.GoldStar = GoldStar;
        this.SilverStar = SilverStar;
        this.BronzeStar = BronzeStar;
    }

    public PlayerStats( ) {

    }
    /**
     * All six attributes are always written, and only username is escaped because the others are
     * integers.
     */
    public String ToXML() {
        StringBuilder ret= new StringBuilder ();
        ret.append("<playerStats ");
        ret.append("PId=\"").append(this.PlayerId).append("\" ");
        ret.append("username=\"").append(XmlUtil.EncodeXml(this.Username)).append("\" ");
        ret.append("points=\"").append(this.Points).append("\" ");
        ret.append("gold=\"").append(this.GoldStar).append("\" ");
        ret.append("silver=\"").append(this.SilverStar).append("\" ");
        ret.append("bronze=\"").append(this.BronzeStar).append("\"");
        ret.append("></playerStats>");


        return ret.toString();
    }

    /**
     * No attribute is optional. An empty or non-numeric value throws NumberFormatException, which
     * is logged, and the fields after it keep their prior values. For instance, a missing gold
     * attribute still updates PlayerId, Username and Points but leaves GoldStar, SilverStar and
     * BronzeStar untouched.
     */
    public void FromXml(Element node) {

        try {

            this.PlayerId = Integer.valueOf(node.getAttribute("PId"));
            this.Username = XmlUtil.DecodeXml(node.getAttribute("username"));
            this.Points = Integer.valueOf(node.getAttribute("points"));
            this.GoldStar =Integer.valueOf(node.getAttribute("gold"));
            this.SilverStar = Integer.valueOf(node.getAttribute("silver"));
            this.BronzeStar =Integer.valueOf(node.getAttribute("bronze"));
        } catch (Exception ex) {

            Log.e("Exception: PlayerStats", ex.toString());
        }
    }

}

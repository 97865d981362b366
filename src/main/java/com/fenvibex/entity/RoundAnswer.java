/*
 * Models one player's answer in one category, together with challenge flags and vote counts. Three
 * serializers write different subsets of attributes for different messages. FromXml reads the full
 * set of flags and FromXmlCount reads only the counts, so an element written by ToXML cannot fill
 * the flags when read back.
 */
package com.fenvibex.entity;

import android.util.Log;

import com.fenvibex.packets.XmlUtil;

import org.w3c.dom.Element;

public class RoundAnswer {
    public int PlayerId;
    public int RoundId;
    public int CategoryId;
    public String Answer;// The value of the answer
    public int IsChallenged;// if the answer is challenged. by default is 0 = false
    public int IsAccepted; // if after the challenge phase the answer is still valid
    /**
     * Like IsAccepted, this is stored as an int and written out unchanged as IsDen.
     */
    public int IsDenied;
    public int IsCompromised;

    public int AcceptedCount;
    public int DeniedCount;
    public int CompromisedCount;

    /**
     * CategoryId and PlayerId stay 0 until assigned.
     */
    public RoundAnswer(String Answer, Category Category) {
        this.Answer = Answer;
    }
    public RoundAnswer() {

    }
    /**
     * Short form carrying only the player, answer and category, with no challenge or vote flags.
     */
    public  String ToXML() {
        StringBuilder ret=new StringBuilder();
        ret.append("<roundanswer ");
        ret.append("PId=\"").append(String.valueOf(this.PlayerId)).append("\" ");
        ret.append("answ=\"").append(XmlUtil.EncodeXml(this.Answer)).append("\" ");
        ret.append("CatId=\"").append(String.valueOf(this.CategoryId)).append("\"");
        ret.append("></roundanswer>");

        return ret.toString();
    }

    /**
     * Each attribute after CatId is opened by the closing quote of the previous one; answ is left
     * out when Answer is null.
     */
    public  String ToXMLChallengedAnswer() {
        StringBuilder ret=new StringBuilder();
        ret.append("<roundanswer ");
        if (this.Answer != null)  ret.append("answ=\"").append(XmlUtil.EncodeXml(this.Answer)).append("\" ");
        ret.append("CatId=\"").append(String.valueOf(this.CategoryId));
        ret.append("\" PId=\"").append(String.valueOf(this.PlayerId));
        ret.append("\" IsChall=\"").append(String.valueOf(this.IsChallenged));
        ret.append("\" IsAcc=\"").append(String.valueOf(this.IsAccepted));
        ret.append("\" IsDen=\"").append(String.valueOf(this.IsDenied));
        ret.append("\" IsComp=\"").append(String.valueOf(this.IsCompromised));
        ret.append("\"></roundanswer>");

        return ret.toString();
    }

    /**
     * Same as ToXMLChallengedAnswer except that answ is never included, so the answer text is not
     * sent.
     */
    public  String ToXMLVoted() {
        StringBuilder ret=new StringBuilder();
        ret.append("<roundanswer ");
        ret.append("CatId=\"").append(String.valueOf(this.CategoryId));
        ret.append("\" PId=\"").append(String.valueOf(this.PlayerId));
        ret.append("\" IsChall=\"").append(String.valueOf(this.IsChallenged));
        ret.append("\" IsAcc=\"").append(String.valueOf(this.IsAccepted));
        ret.append("\" IsDen=\"").append(String.valueOf(this.IsDenied));
        ret.append("\" IsComp=\"").append(String.valueOf(this.IsCompromised));
        ret.append("\"></roundanswer>");

        return ret.toString();
    }

    /**
     * Attributes are read in a fixed order, and the first one that fails to parse stops the rest.
     * For example, an element made by ToXML has no IsChall, so PlayerId, CategoryId and Answer are
     * set while the four flags keep their previous values.
     */
    public void FromXml(Element node) {

        try {

            this.PlayerId = Integer.valueOf(node.getAttribute("PId"));
            this.CategoryId = Integer.valueOf(node.getAttribute("CatId"));
            this.Answer = XmlUtil.DecodeXml(node.getAttribute("answ"));
            this.IsChallenged = Integer.valueOf(node.getAttribute("IsChall"));
            this.IsAccepted = Integer.valueOf(node.getAttribute("IsAcc"));
            this.IsDenied = Integer.valueOf(node.getAttribute("IsDen"));
            this.IsCompromised = Integer.valueOf(node.getAttribute("IsComp"));
        } catch (Exception ex) {

            Log.e("Exception:", ex.toString());
        }
    }

    /**
     * Reads the A, D and C attributes into the three counts, and a missing D leaves DeniedCount
     * and CompromisedCount unchanged.
     */
    public void FromXmlCount(Element node) {

        try {

            this.AcceptedCount = Integer.valueOf(node.getAttribute("A"));
            this.DeniedCount = Integer.valueOf(node.getAttribute("D"));
            this.CompromisedCount = Integer.valueOf(node.getAttribute("C"));
        } catch (Exception ex) {
            Log.e("Exception: ", ex.toString());
        }
    }
}

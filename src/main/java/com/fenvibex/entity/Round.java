/*
 * Represents a game round: its id, letter, scores, ranking, timing and lists of RoundAnswer
 * objects. FromXml reads the round attributes and refills RoundAnswersAll from the roundanswersall
 * child. ToXML writes only the two answer lists, each answer in its short PId/answ/CatId form.
 * Both constructors leave the three lists non-null, which ToXML and FromXml rely on.
 */
package com.fenvibex.entity;

import android.util.Log;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Round {
    public int Id; // the id of the round
    public int RoundId;
    public String Letter; // the current letter
    public int TimeOfRound; // the length of the round
    public int MaxChallengingTime; // the length of the challenge round
    public int Points; // how many points does a player have
    public int CurrentRanking; // what rank a player has currently
    public int CurrentMaxPoints; // the max point that a player can have
    public int RoundState; // the current state of the round
    public RoundAnswer ResolvingAnswer; // the resolving answer

    public ArrayList<RoundAnswer> RoundAnswers; // the answers that the logged user gives
    public ArrayList<RoundAnswer> RoundAnswersAll; // all the answers from all the players in this round

    public ArrayList<RoundAnswer> ListOfResolvingAnswers;

    /**
     * Stores TimeOfRound and creates the three lists empty.
     */
    public Round(int Id , int TimeOfRound) {
        this.TimeOfRound = TimeOfRound;
        if (this.RoundAnswers==null)
            RoundAnswers = new ArrayList<RoundAnswer>();
        if (this.RoundAnswersAll==null)
            RoundAnswersAll = new ArrayList<RoundAnswer>();
        if (this.ListOfResolvingAnswers==null)
            ListOfResolvingAnswers = new ArrayList<RoundAnswer>();
     }
    public Round() {
        RoundAnswers = new ArrayList<RoundAnswer>();
        RoundAnswersAll = new ArrayList<RoundAnswer>();
        ListOfResolvingAnswers = new ArrayList<RoundAnswer>();
    }

    /**
     * Produces <round><roundanswers>…</roundanswers><roundanswersall>…</roundanswersall></round>,
     * and with both lists empty the result is just the wrapper tags.
     */
    public  String ToXML() {
        StringBuilder ret =new StringBuilder();
        ret.append("<round>");
        ret.append("<roundanswers>");
        for (RoundAnswer rw : RoundAnswers){
            ret.append(rw.ToXML());
        }
        ret.append("</roundanswers><roundanswersall>");
        for (RoundAnswer rwAll : RoundAnswersAll) {
            ret =ret.append(rwAll.ToXML());
        }
        ret.append("</roundanswersall></round>");

        return ret.toString();
    }

    /**
     * Parsing is split into three try blocks so that a bad value in one group does not stop the
     * next. A missing R leaves CurrentRanking unchanged, but the answer list is still rebuilt.
     * Within the first block, a failure at P keeps the Id and Letter already set.
     */
    public void FromXml(Element node) {

        try {

            this.Id = Integer.valueOf(node.getAttribute("Id"));
            this.Letter =node.getAttribute("L");
            this.Points = Integer.valueOf(node.getAttribute("P"));
            this.CurrentMaxPoints = Integer.valueOf(node.getAttribute("MP"));


        } catch (Exception ex) {

            Log.e("Exception: Round 1", ex.toString());
        }
        try {
            this.CurrentRanking = Integer.valueOf(node.getAttribute("R"));


        } catch (Exception ex) {

            Log.e("Exception: Round 2 ", ex.toString());
        }

        try {
            node.getChildNodes().item(0);


            // Both lists are emptied before parsing, so on success RoundAnswersAll holds only the
            // answers from this element and RoundAnswers is left empty.
            if (RoundAnswers.size() > 0) {
                RoundAnswers.clear();
            }
            if (RoundAnswersAll.size() > 0) {
                RoundAnswersAll.clear();
            }
            Node roundAnswersNodeAll = node.getElementsByTagName("roundanswersall").item(0);
            try {

                // The challenge time comes from the TO attribute on the roundanswersall element
                // itself, and a failure here is caught locally so the answers are still read. If
                // that element is absent, roundAnswersNodeAll is null and the later getChildNodes
                // call ends the block through the outer catch, leaving the list empty.
                this.MaxChallengingTime = Integer.valueOf(roundAnswersNodeAll.getAttributes().getNamedItem("TO").getTextContent());
            } catch (Exception exception) {
                Log.e("Exception: Round 3", exception.toString());

            }
            if (RoundAnswersAll.size() > 0) {
                RoundAnswersAll.clear();
            }
            NodeList roundAnswerAll = roundAnswersNodeAll.getChildNodes();

            // Each child is cast to Element, so every child of roundanswersall must be an element.
            // A text node such as whitespace throws ClassCastException and leaves the list holding
            // only the answers read before it.
            for (int j = 0; j < roundAnswerAll.getLength(); j++) {
                RoundAnswer ans = new RoundAnswer();
                ans.FromXml((Element) roundAnswerAll.item(j));
                RoundAnswersAll.add(ans);
            }


        } catch (Exception ex) {

            Log.e("Exception: Round ALL", ex.toString());
        }
    }
}

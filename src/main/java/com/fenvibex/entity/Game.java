/*
 * Holds a game's settings together with its categories, players, invited names, chat and stats,
 * and maps it to and from a game element. FromXml fills the scalar fields from attributes, then
 * appends one Category for each child of the first categories element, one Player with a
 * PlayerProfile for each child of players, and each invite's in attribute. ToXML writes the
 * settings plus the categories, players and invites as nested elements. The no-argument
 * constructor creates the lists because FromXml only appends to them.
 */
package com.fenvibex.entity;

import android.util.Log;

import com.fenvibex.packets.XmlUtil;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Game {

	public int GameId;

	public String Name;

	public int CreatorId;

	public int PublisherId;

	public int MinNumOfPlayers;

	public int MaxNumOfPlayers;

	public int MaxRoundTime;

	public int NumberOfRounds;

	public int NumberOfPoints;

	public int IsPrivate;

	public String Language;

	public int IsJoin;

	public Round CurrentRound;

	public int RoundId;

	public ArrayList<Category> Categories;

	public ArrayList<ChatMessage> ChatMessages;

	public ArrayList<PlayerStats> ListOfStats;

	public ArrayList<String> ListOfInvitedPlayers;

	public ArrayList<Player> ListOfPlayers;

	 public int PlayMusicOnAI;
	 public int PlayMusicOnCH;
	 public int PlayMusicOnVOC;

	/**
	 * Takes the given lists as they are and creates none, so a null list here makes ToXML throw
	 * when it loops over it; PublisherId, Language and RoundId keep their defaults.
	 */
	public Game(int gameId, String name, int creatorId, int minNumOfPlayers,
			int maxNumOfPlayers, int maxRoundTime, int numberOfRounds,
			int numberOfPoints, int isPrivate, int isJoin,
			Round currentRound, ArrayList<ChatMessage> chatMessages,
			ArrayList<PlayerStats> listOfStats,
			ArrayList<String> listOfInvitedPlayers,
			ArrayList<Player> listOfPlayers, ArrayList<Category> categories) {

		this.GameId = gameId;
		this.Name = name;
		this.CreatorId = creatorId;
		this.MinNumOfPlayers = minNumOfPlayers;
		this.MaxNumOfPlayers = maxNumOfPlayers;
		this.MaxRoundTime = maxRoundTime;
		this.NumberOfRounds = numberOfRounds;
		this.NumberOfPoints = numberOfPoints;
		this.IsPrivate = isPrivate;
		this.IsJoin = isJoin;
		this.CurrentRound = currentRound;
		this.ChatMessages = chatMessages;
		this.ListOfStats = listOfStats;
		this.ListOfInvitedPlayers = listOfInvitedPlayers;
		this.ListOfPlayers = listOfPlayers;
		this.ListOfInvitedPlayers = listOfInvitedPlayers;
		this.Categories = categories;
		this.PlayMusicOnAI = 1;
		this.PlayMusicOnCH = 1;
		this.PlayMusicOnVOC = 1;
	}

	public Game() {
		if (ChatMessages == null)
			ChatMessages = new ArrayList<ChatMessage>();
		this.ListOfStats = new ArrayList<PlayerStats>();
		this.ListOfInvitedPlayers = new ArrayList<String>();
		this.ListOfPlayers = new ArrayList<Player>();
		this.Categories = new ArrayList<Category>();
		this.PlayMusicOnAI = 1;
		this.PlayMusicOnCH = 1;
		this.PlayMusicOnVOC = 1;
	}

	public Game FromXML(String xmlText) {
		return this;
	}

	/**
	 * The steps run in order: an exception at any of them (a non-numeric number attribute, an
	 * absent categories, players or invites element, or a child node that is not an Element) is
	 * logged, and whatever was parsed before it stays. A second call on the same object appends
	 * the lists again rather than replacing them.
	 */
	public void FromXml(Element node) {
		try {
			GameId = Integer.valueOf(node.getAttribute("GId"));
			Name = XmlUtil.DecodeXml(node.getAttribute("Name"));
			MinNumOfPlayers = Integer.valueOf(node.getAttribute("MinP"));
			MaxNumOfPlayers = Integer.valueOf(node.getAttribute("MaxP"));
			CreatorId = Integer.valueOf(node.getAttribute("CId"));
			PublisherId = Integer.valueOf(node.getAttribute("PubId"));
			MaxRoundTime = Integer.valueOf(node.getAttribute("MaxRT"));
			NumberOfRounds = Integer.valueOf(node.getAttribute("NumR"));
			NumberOfPoints = Integer.valueOf(node.getAttribute("NumPts"));
			IsPrivate = Integer.valueOf(node.getAttribute("IsP"));
			RoundId = Integer.valueOf(node.getAttribute("RId"));
			Language = XmlUtil.DecodeXml(node.getAttribute("Lang"));

			// getElementsByTagName searches all descendants, and only the first categories element
			// it finds is used.
			Node categoriesNode = node.getElementsByTagName("categories")
					.item(0);
			NodeList nodeList = categoriesNode.getChildNodes();
			int i = 0;
			for (i = 0; i < nodeList.getLength(); i++) {
				Element element = (Element) nodeList.item(i);
				Category category = new Category();
				category.FromXML(element);
				Categories.add(category);
			}
			Node playersNode = node.getElementsByTagName("players").item(0);
			NodeList playerNode = playersNode.getChildNodes();
			for (i = 0; i < playerNode.getLength(); i++) {
				Element element = (Element) playerNode.item(i);
				Player player = new Player();
				player.FromXml(element);

				// Profile fields are read from the same player element that supplied the player's
				// own attributes.
				if (playerNode.item(i) != null) {
					PlayerProfile pr = new PlayerProfile();
					pr.FromXml(element);
					player.Profile = pr;
				}
				ListOfPlayers.add(player);
			}

			// reading invites
			Node invitesNode = node.getElementsByTagName("invites").item(0);
			NodeList inviteNode = invitesNode.getChildNodes();
			for (i = 0; i < inviteNode.getLength(); i++) {
				Element element = (Element) inviteNode.item(i);
				// Each invite adds only its in attribute; e.g. <invite in="x"></invite> adds x.
				String str = element.getAttribute("in");
				ListOfInvitedPlayers.add(str);
			}

		} catch (Exception e) {
			Log.e("Exception : class Game, FromXml() ;", e.toString());
		}

	}

	/**
	 * RoundId is read by FromXml but not written here, and neither are the chat messages, stats or
	 * current round.
	 */
	public String ToXML() {
		String ret = "<game ".concat("GId=\"").concat(String.valueOf(GameId))
				.concat("\" ").concat("Name=\"").concat(XmlUtil.EncodeXml(Name))
				.concat("\" ").concat("CId=\"").concat(String.valueOf(CreatorId))
				.concat("\" ").concat("PubId=\"").concat(String.valueOf(PublisherId))
				.concat("\" ").concat("MinP=\"").concat(String.valueOf(MinNumOfPlayers))
				.concat("\" ").concat("MaxP=\"").concat(String.valueOf(MaxNumOfPlayers))
				.concat("\" ").concat("MaxRT=\"").concat(String.valueOf(MaxRoundTime))
				.concat("\" ").concat("NumR=\"").concat(String.valueOf(NumberOfRounds))
				.concat("\" ").concat("NumPts=\"").concat(String.valueOf(NumberOfPoints))
				.concat("\" ").concat("Lang=\"").concat(XmlUtil.EncodeXml(Language))
				.concat("\" ").concat("IsP=\"").concat(String.valueOf(IsPrivate))
				.concat("\">").concat("<categories>");

		for (Category category : Categories) {
			// A standard category (IsCustom 0) is sent by its Id with a blank name and
			// description; a custom one is sent with Id 0 and its own name and description, e.g.
			// custom Cities gives Id="0" CategoryName="Cities".
			int tempId = category.IsCustom == 0 ? category.Id : 0;
			String tempName = category.IsCustom == 0 ? "" : category.CategoryName;
			String tempDesc = category.IsCustom == 0 ? "" : category.Description;
			ret = ret.concat("<category Id=\"")
					.concat(String.valueOf(tempId))
					.concat("\" ")
					.concat("CategoryName=\"")
					.concat(XmlUtil.EncodeXml(tempName))
					.concat("\" ")
					.concat("Desc=\"")
					.concat(XmlUtil.EncodeXml(tempDesc))
					.concat("\">")
					.concat("</category>");
		}
		
		ret = ret.concat("</categories>");
		ret = ret.concat("<players>");
		// Each player is written with only its id, username and e-mail; profile, coins and other
		// fields are left out.
		for (Player pl : ListOfPlayers) {
			ret = ret.concat("<player PId=\"")
					.concat(String.valueOf(pl.PlayerId))
					.concat("\" ").concat("un=\"")
					.concat(XmlUtil.EncodeXml(pl.Username))
					.concat("\" ").concat("Email=\"")
					.concat(XmlUtil.EncodeXml(pl.EMail))
					.concat("\">").concat("</player>");
		}
		
		ret = ret.concat("</players><invites>");
		for (String inv : ListOfInvitedPlayers) {
			ret = ret.concat("<invite in=\"")
					.concat(XmlUtil.EncodeXml(inv))
					.concat("\">")
					.concat("</invite>");
		}
		ret = ret.concat("</invites>");
		ret = ret.concat("</game>");

		return ret;
	}

}

/*
 * Declares the callbacks an implementer receives for server replies, one method per kind of reply.
 * Some take the reply's DOM Element and leave reading its payload to the implementer, some take
 * lists already built as Category, Game, Player or Server entities, some take a single value such
 * as a game id or a time, and the rest take nothing.
 */
package com.fenvibex.networking;

import com.fenvibex.entity.Category;
import com.fenvibex.entity.Game;
import com.fenvibex.entity.Player;
import com.fenvibex.entity.Server;

import java.util.ArrayList;

import org.w3c.dom.Element;

public interface IAppManagerDelegate {

	public void OnTerminated();

	public void OnResumed(int time);

	/**
	 * The Element passed here and in the other Element-taking methods is the raw reply node, so
	 * any parsing of its attributes and children happens in the implementer.
	 */
	public void OnUpgradeUserResponse(Element node);

	public void OnUpdateUserResponse(Element node);

	public void OnChangeUserResponse(Element node);

	public void OnRegistrationResponse(Element node);

	public void OnCheckUserResponse(Element node);

	public void OnDisconnectResponse();

	public void OnAuthResponse();

	public void OnChangeEmailResponse(Element node);

	public void OnGetPlayerProfileResponse(Element node);

	public void OnSetPlayerProfileResponse(Element node);

	public void OnForgetPasswordResponse(Element node);

	public void OnChangePasswordResponse(Element node);

	public void OnGetLanguagesResponse();

	public void OnGetCategoriesResponse(ArrayList<Category> categories);

	public void OnGetGameProfilesResponse();

	public void OnGetGamesResponse(ArrayList<Game> games);

	public void OnGetFilteredGamesResponse(ArrayList<Game> games);

	/**
	 * Receives the id as a plain int rather than a Game entity.
	 */
	public void OnPublishGameResponse(int gameId);
	
	public void OnCheckIfInGame(Element node);

	public void OnStartGameResponse();

	public void OnJoinGameResponse();

	public void OnUnJoinGameResponse();

	public void OnNewPlayerJoinedResponse();

	public void OnGetPlayersToInviteResponse(ArrayList<Player> players);

	public void OnNextRoundResponse();

	public void OnEndOfRoundResponse();

	public void OnFinishRoundResponse();

	public void OnEndOfGameResponse();

	public void OnEndOfChallengingResponse();

	public void OnResolveAnswerResponse();

	public void OnLetterVoteResponse();

	public void OnPromoCodeResponse(Element node);

	public void OnPurchaseCoins();

	public void OnCheckFriendStatus();

	public void OnGetFriendsResponse();

	public void OnNewRoundRoundResponse();

	public void OnSetCreator();

	public void OnChangeAnswerCount();

	public void OnExtendRound();

	public void OnEndOfGameStatistics();

	public void OnGetServersByLanguageResponse(ArrayList<Server> servers);

	/**
	 * Receives address and port as strings, so the implementer must parse or validate them before
	 * opening a connection.
	 */
	public void OnGetServerByUsernameResponse(String ip, String port);

	public void OnGetServersResponse();

	public void OnGetInviteFromOtherServerResponse();

}

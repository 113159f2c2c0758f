package com.lormeRel.app.util;

import android.content.Context;

/**
 * 
 * <p>This class sets all webmethods for call values
 * Here the request path, Call method value etc
 *
 */
public class WebService {

	
	/**
	 * This method takes sharedpreferencemanager context and return the static Url and with specific method name
	 * 
	 * @param pContext	Value of Context
	 * @param pMethod	Name of method
	 * @return			The request Url
	 */
	public static String getReqestURL(Context pContext, String pMethod){
		
		boolean lbLive = new SharedPreferenceManager(pContext).isURLLive();
		// The system property lormerel.host (e.g. http://127.0.0.1:8080) points both servers at another host.
		String lsHost = System.getProperty("lormerel.host");
		if (lbLive)
			return (lsHost != null ? lsHost + "/live/api/v1/" : "http://www.api-host.example/live/api/v1/")+pMethod;
		return (lsHost != null ? lsHost + "/api/v1/" : "http://203.0.113.10/api/v1/")+pMethod;
	}
	public static final	int			CallMethod			= 2;
	public static	String		UPLOAD_SURVEY		= "http://203.0.113.10/api/v1/createtravellerprofile";
	
			
	public enum METHODS{
		
		login("login"),
		VALIDATEUSERNAME("validateusername"),
		FORGOTPASSWORD("forgotpassword"),
		CREATEREQUESTCARD("createcard"),
		UPDATEREQUESTCARD("updatecard"),
		GETREQUESTCARD("getcards"),
		CREATEOFFERCARD("createoffercard"),
		UPDATEOFFERCARD("updateoffercard"),
		GETOFFERCARD("myoffercards"),
		GETOFFERCARDDETAILS("offercarddetails"),
		 DELETEOFFERCARD("deletecard"),
		SEARCHFLIGHT("searchtraveller?page="),
		SEARCHFLIGHTWITHOUTLOGIN("searchlogintraveller?page="),
		
		MYPROFILE("myprofile"),
		ADDTOFAVORITE("addtofavorite"),
		ADDTOFAVORITEACTIVITY("addtofavoriteactivity"),
		LOGOUT("logout"),
		FEEDBACK("feedback"),
		APPFEEDBACK("appfeedback"),
		DELETECARD("deletecard"),
		FAVORITETRAVELLERS("favoritetravellers"),	
		
		MANAGEPROFILEDETAILS("myprofiles"),
		TRAVELERPROFILEDETAILS("profiledetails"),		
		CREATETRAVELERPROFILE("createtravellerprofile"),
		UPDATETRAVELERPROFILE("edittravellerprofile"),
		DELETETRAVELERPROFILE("deletetravellerprofile"),
		
		GETWINDOWS("getwindows"),
		GETACTIVITYCHATWINDOWS("getchatwindows"),
		GETCHATHISTORY("getchathistory"),
		GETACTCHATHISTORY("getactchathistory"),
		SENDMESSAGE("sendmessage"),
		SENDMEDIA("sendmedia"),
		SENDCHATMESSAGE("sendchatmessage"),
		SENDCHATMEDIA("sendchatmedia"),
		SENDCARD("sendcard"),
		MYNOTIFICATIONS("mynotifications"),
		RECENTVIEWS("recentviews"),
		DELETENOTIFICATION("deletenotification"),		
		UPLOADSTORIES("uploadstories"),
		UPLOADPROFILESTORIES("uploadprofilestories"),
		CHANGEPASSOWRD("changepassowrd"),
		UPDATEPROFILE("updateprofile"),
		
		PLACEORDER("placeorder"),
		ORDERS("orders"),
		UPDATESTATUS("updatestatus"),
		LUGGAGE("luggage"),
		USERCARDS("usercards"),
		DELETELUGGAGE("deleteluggage"),
		ORDERDETAILS("orderdetails"),
		UNREADCOUNT("unreadcount"),
		MARKASREAD("markasread"),
		ADDREVIEW("addreview"),
		DELETECONVERSATION("deleteconversation"),
		DELETECHATCONVERSATION("deletechatconversation"),
		SEARCHACTIVITY("searchactivity"),
		ADDACTIVITY("addactivity"),	
		MYACTIVITY("myactivity"),		
		UPLOADACTIVITYIMAGE("uploadactivityimage"),
		FAVORITEACTIVITIES("favoriteactivities"),
		DELETEVIEW("deleteview"),
		DELETEORDER("deleteorder"),
		ACTIVITY("activity"),
		DELETESTORY("deletestory"),
		DELETEACTIVITY("deleteactivity");


		
		private final String msText;
		/**
		 * Constructor 
		 * @param text the method name
		 */
		private METHODS(final String text) {
		 this.msText = text;
		}
		/**
		* @return the string value
		*/
		@Override
		public String toString() {
		 return msText;
		}
		
	}
	
	
	

}

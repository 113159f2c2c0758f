package com.lormeRel.app.util;

/**
 * @ClassName :Constants.java
 * @Description :Names of the request parameters the app sends to the server.
 */
public class Constants {

	/**
	 * One enum for each request. Each constant holds the parameter name the server reads, in the
	 * pattern of WebService.METHODS: toString() returns that name.
	 */
	public static class RequestParam {

		/** Fields of a new activity (ADDACTIVITY). */
		public enum AddActivity {

			TITLE("title"),
			DESCRIPTION("description"),
			PRICE("price"),
			START_DATE("start_date"),
			END_DATE("end_date"),
			CATEGORY("category"),
			LOCATION("location"),
			WEBSITE("website"),
			CONTACT_NUMBER("contact_number"),
			COUNTRY_ID("country_id");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private AddActivity(final String text) {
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

		/** Marks a traveller profile or an activity as favourite (ADDTOFAVORITE, ADDTOFAVORITEACTIVITY). */
		public enum AddFavoriteParam {

			TRAVELLER_ID("traveller_id"),
			IS_FAVORITE("is_favorite");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private AddFavoriteParam(final String text) {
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

		/** The activity of ADDTOFAVORITEACTIVITY. */
		public enum AddFavoriteSearchActivityParam {

			ACTIVITY_ID("activity_id");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private AddFavoriteSearchActivityParam(final String text) {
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

		/** Removes a favourite from the favourites lists (is_favorite 0). */
		public enum AddRemoveFavoriteTravelerParam {

			TRAVELLER_PROFILE_ID("traveller_profile_id"),
			IS_FAVORITE("is_favorite");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private AddRemoveFavoriteTravelerParam(final String text) {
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

		/** CHANGEPASSOWRD. */
		public enum ChangePasswordParam {

			CURRENT_PASSWORD("current_password"),
			PASSWORD("password");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private ChangePasswordParam(final String text) {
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

		/** A new request or offer card (CREATEREQUESTCARD). */
		public enum CreateRequestCardParam {

			TRAVELLER_ID("traveller_id"),
			CARD_TITLE("title"),
			DESCRIPTION("description"),
			REQUIREMENTS("requirements"),
			PRICE("price"),
			CURRENCY("currency"),
			IMAGE("image"),
			TYPE("type");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private CreateRequestCardParam(final String text) {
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

		/** A traveller profile and its stories (CREATETRAVELERPROFILE, UPDATETRAVELERPROFILE, UPLOADSTORIES, UPLOADPROFILESTORIES). */
		public enum CreateTravelerProfileParam {

			PROFILE_ID("profile_id"),
			TRAVELER_PROFILE_ID("traveller_profile_id"),
			TRAVELERCAPTION("traveller_caption"),
			SHOPPINGCAPTION("shopping_caption"),
			BANNER_IMAGES("banner_images"),
			HOME("home"),
			DESTINATION("destination"),
			START_DATE("start_date"),
			END_DATE("end_date"),
			PREFERRED_LANGUAGE("preferred_language"),
			INTRO("about_me"),
			MUST_GO("must_go_places"),
			MUST_BUY("must_buy_brands"),
			COMMODITIESBUY("commodities"),
			SHAREHERE("itinerary"),
			SHAREITEM("items_i_buy"),
			HASHITEM("tags"),
			ORIGINRECEIPT("original_receipt"),
			HOWDELIVERPRODUCT("delivery_method"),
			GETREFUND("full_refund"),
			MAGICBOX("magicbox"),
			STORY("story"),
			TYPE("type");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private CreateTravelerProfileParam(final String text) {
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

		/** Changes of an existing card (UPDATEREQUESTCARD). */
		public enum EditRequestCardParam {

			CARD_ID("card_id"),
			TRAVELLER_ID("traveller_id"),
			CARD_TITLE("title"),
			DESCRIPTION("description"),
			REQUIREMENTS("requirements"),
			PRICE("price"),
			CURRENCY("currency"),
			IMAGE("image");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private EditRequestCardParam(final String text) {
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

		/** Feedback on the app or a review of an order (APPFEEDBACK, ADDREVIEW). */
		public enum LeaveFeedBackParam {

			MESSAGE("message"),
			SATISFIED("satisfied"),
			RECEIVER_ID("receiver_id"),
			RATING("rating"),
			ORDER_ID("order_id");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private LeaveFeedBackParam(final String text) {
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

		/** LOGOUT. */
		public enum LogOutParam {

			DEVICEID("device_id");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private LogOutParam(final String text) {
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

		/** login. */
		public enum LoginParam {

			EMAIL("email"),
			PASSWORD("password");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private LoginParam(final String text) {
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

		/** PLACEORDER. */
		public enum PlaceOrder {

			CARD_ID("card_id"),
			TRAVELLER_ID("traveller_id"),
			TRAVELLER_PROFILE_ID("traveller_profile_id"),
			BUYER_ID("buyer_id");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private PlaceOrder(final String text) {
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

		/** register and VALIDATEUSERNAME. */
		public enum RegistrationParam {

			USER_NAME("username"),
			FULL_NAME("name"),
			PHONE_NUMBER("contact_number"),
			EMAIL("email"),
			PASSWORD("password");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private RegistrationParam(final String text) {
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

		/** SEARCHACTIVITY. */
		public enum SearchActivity {

			CATEGORY("category"),
			COUNTRY("country"),
			KEYWORD("keyword");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private SearchActivity(final String text) {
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

		/** Search for travellers (SEARCHFLIGHT, SEARCHFLIGHTWITHOUTLOGIN); the cities carry country codes. */
		public enum SearchFlightParam {

			FROM_CITY("from_city"),
			TO_CITY("to_city"),
			FROM_DATE("from_date"),
			TO_DATE("to_date"),
			TAG("tag");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private SearchFlightParam(final String text) {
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

		/** Messages, cards and media of the chats (SENDMESSAGE, SENDCARD, SENDMEDIA, SENDCHATMESSAGE, SENDCHATMEDIA). */
		public enum SendChatMessage {

			MESSAGE("message"),
			RECEIVER_ID("receiver_id"),
			TRAVELLER_PROFILE_ID("traveller_profile_id"),
			CARD_ID("card_id"),
			MEDIA("media"),
			THUMB("thumb");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private SendChatMessage(final String text) {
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

		/** UPDATESTATUS. */
		public enum UpdateOrderStatus {

			ORDER_ID("order_id"),
			STATUS("status");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private UpdateOrderStatus(final String text) {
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

		/** UPDATEPROFILE. */
		public enum UpdateSettingsParam {

			NAME("name"),
			CONTACT_NUMBER("contact_number"),
			IMAGE("image");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private UpdateSettingsParam(final String text) {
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

		/** UPLOADACTIVITYIMAGE. */
		public enum UploadActivityImage {

			ACTIVITY_ID("activity_id"),
			COVER_IMAGE("cover_image");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private UploadActivityImage(final String text) {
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

		/** registertoken. */
		public enum UploadToken {

			DEVICE_TOKEN("device_token"),
			DEVICE_ID("device_id"),
			DEVICE_TYPE("device_type");

			private final String msText;
			/**
			 * Constructor
			 * @param text the parameter name
			 */
			private UploadToken(final String text) {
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
}

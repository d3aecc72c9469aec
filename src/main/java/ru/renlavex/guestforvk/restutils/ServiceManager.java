/*
 * Sends VK API requests through Retrofit 1 and hands the results back through the callback
 * interfaces declared at the bottom. getRestVkServices builds a fresh RestAdapter for every call,
 * and its interceptor appends v=5.25 to each request. getFriends is the only request shown. On
 * failure it sends itself again when the error text mentions EOFException. On success it unpacks
 * the "response" object into items and count for an IOnGetFriends listener. init stores a Context
 * in a static field that other code can read.
 */
package ru.renlavex.guestforvk.restutils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.Response;

import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.ConverterUtil;

public class ServiceManager {
	/**
	 * Shared by every caller, it holds whatever Context was last passed to init.
	 */
	public static Context context;
	/**
	 * A single string of VK user field names separated by a comma and a space.
	 */
	public static final String ALL_FIELDS = "sex, bdate, city, country, photo_50, photo_100, photo_200_orig, photo_200, photo_400_orig, "
			+ "photo_max, photo_max_orig, domain, contacts, connections, education, universities, schools, status, last_seen, relation, "
			+ "relatives, counters, screen_name, personal, wall_comments, activities, interests, music, movies, tv, books, about, games, quotes, "
			+ "online, can_post, can_see_all_posts, can_see_audio, can_write_private_message, can_send_friend_request, nickname, "
			+ "followers_count, site, deactivated, verified, photo_id";

	public static final String FIELDS_FOR_SAVE_FRIENDS = "bdate, city, country, contacts, connections, education, universities, schools, status, relation, "
			+ "relatives, counters, personal, activities, interests, music, movies, tv, books, about, games, quotes, nickname, home_town, verified";
	
	public static final String CONTENT = "content";
	public static final String REFRESH_TOKEN = "refresh";

	public static void init(Context mContext) {
		context = mContext;
	}

	/**
	 * Получаем список друзей пользователя
	 * @param onServerResult - интерфейс для передачи ответа
	 * @param id - идентификатор для запроса
	 */
	public static void getFriends(final IOnGetFriends onServerResult, final String id) {
		// The second argument is the literal string "10000", and the callback runs when Retrofit
		// delivers the reply.
		getRestVkServices().getFriends(id, "10000", new Callback<Map<String, Object>>() {

				@Override
				public void failure(RetrofitError error) {
					L.e("Retrofit getFriends = " + error);
					// Matches on the error's string form. On EOFException the same request is sent
					// again with the same listener and id, so the listener hears nothing until a
					// later attempt succeeds or fails in another way.
					if (error.toString().contains("java.io.EOFException")) {
						getFriends(onServerResult, id);
					}
					else onServerResult.failureQuery(error);					
				}

				@SuppressWarnings("unchecked")
				@Override
				public void success(Map<String, Object> responseFull, Response response) {
					L.d("----- Retrofit: getFriends() -----");
					L.d("responseFull.get(\"response\") = " + responseFull);
					try {
						// The casts are unchecked. A reply of another shape fails here or just
						// below with a ClassCastException or NullPointerException, which the catch
						// turns into failureQuery.
						Map<String, Object> responseMap = (Map<String, Object>) responseFull.get("response");
						List<Object> items = (List<Object>) responseMap.get("items");
						// Retrofit's default Gson converter turns untyped JSON numbers into
						// Double, so toString yields a form like "10.0", which ConverterUtil reads
						// back as an Integer.
						Integer countItems = ConverterUtil.getIntFromStringDouble(responseMap.get("count").toString());
						// A reply that has a count but no items list still succeeds with an empty
						// list, so listeners never receive null.
						if (items == null) {
							onServerResult.successQuery(new ArrayList<Object>(), countItems, response);
							return;
						}
						onServerResult.successQuery(items, countItems, response);
					}
					catch (Exception ex) {
						// An error object, or an answer without count, is a failure.
						onServerResult.failureQuery(RetrofitError.unexpectedError(response.getUrl(), ex));
					}
				}
		});
	}

	/*
	 * Получение экземпляра
	 */
	private static RestVkServices getRestVkServices() {
		// создание интерсептора, который будет добавлять к запросу версию API
		RequestInterceptor requestInterceptor = new RequestInterceptor() {
			@Override
			public void intercept(RequestFacade request) {
				// Every request built by this adapter carries v=5.25, which sets the VK API
				// version whose reply format the callbacks unpack.
				request.addQueryParam("v", "5.25");
			}
		};

		// создание класса RestAdapter для получения экземпляра конкретно нашего сервиса
		RestAdapter restAdapter = new RestAdapter.Builder()
					.setEndpoint("https://api.vk.com/method")
					.setRequestInterceptor(requestInterceptor) // используем интерсептор для работы
					.setLogLevel(RestAdapter.LogLevel.FULL)
					.setLog(new AndroidLog("myLogs")) // использование логов
					.build();

		// RestAdapter создает instance для обрабатывания запросов
		return restAdapter.create(RestVkServices.class);
	}

	public interface IOnGetVkUser {
		public void successQuery(List<Map<String, Object>> user);
		public void failureQuery();
	}

	public interface IOnGetVkTime {
		public void successQuery(String time);
		public void failureQuery();
	}

	public interface IOnGetHideStatusVk {
		public void successQuery(String statusGuest, int userId);
		public void failureQuery();
	}

	public interface IOnGetUsersFromVk {
		public void successGetUsersFromVk(Object[] ids, Object array);
		public void failureGetUsersFromVk();
	}

	public interface IOnAuthorize {
		public void successAuthorize(Map<String, Object> queryData, Response response);
		public void failureAuthorize(RetrofitError error);
		public void isAuthorize();
	}

	public interface IOnQuery {
		public void successQuery(Map<String, Object> queryData, Response response);
		public void failureQuery(RetrofitError error);
	}

	public interface IOnQueryList {
		public void successQuery(List<Map<String, Object>> queryData, Response response);
		public void failureQuery(RetrofitError error);
	}

	public interface IOnGetFriends {
		/**
		 * countItems comes from the reply's count field, not from the size of arrList.
		 */
		public void successQuery(List<Object> arrList, Integer countItems, Response response);
		public void failureQuery(RetrofitError error);
	}

}

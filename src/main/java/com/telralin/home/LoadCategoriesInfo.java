/*
 * Downloads the category list from the server, flattens each category and its children into one
 * list, stores it in the local database and reports true or false to one listener. getCategories
 * starts an AsyncInvokeURLTask, and its onPostExecute parses the reply, writes to the database and
 * then calls the listener.
 */
package com.telralin.home;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telralin.sqlite.DataBaseHelper;
import com.telralin.utils.Utils;
import com.telralin.webservices.AsyncInvokeURLTask;
import com.telralin.webservices.Method;
import com.telralin.webservices.Urls;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The download starts in the constructor. The listener can only be set afterwards; a failure found
 * in the constructor is reported from the main thread's queue.
 */
public class LoadCategoriesInfo {

	Context context;
	/**
	 * Receives one true or false for each download.
	 */
	ILoadCategoriesDetail iLoadCategoriesDetail;

	public LoadCategoriesInfo(Context context) {
		this.context = context;
		// Any exception while building or starting the request is reported as a failure.
		try {
			getCategories();
		} catch (Exception e) {
			e.printStackTrace();
			reportFailureLater();
		}
	}

	// Failures found in the constructor reach the listener from the main thread's queue, after the
	// caller has set it.
	private void reportFailureLater() {
		// If the constructor runs on the main thread, this runnable runs after the caller's
		// current code, including the setter call.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				iLoadCategoriesDetail.onCategoriesDownloaded(false);
			}
		});
	}

	// Get categories from server
	private void getCategories() throws Exception {
		if (Utils.hasConnection(context)) {
			// The request goes to getcategories.json under the base URL, with the PUT method.
			String mUrl = Urls.base_url + "getcategories.json";
			AsyncInvokeURLTask task = new AsyncInvokeURLTask(mUrl, Method.PUT,
					new AsyncInvokeURLTask.OnPostExecuteListener() {

						@Override
						public void onPostExecute(String response) {
							// A null response reports false.
							if (response != null) {
								Log.e(getClass().getSimpleName()
										+ "-ResponseGetCategories", response);
								try {
									JSONObject rootObj = new JSONObject(
											response);
									JSONObject errorObj = rootObj
											.getJSONObject("error");
									String errorCode = errorObj
											.getString("error_code");
									// Only the error code "0" counts as success; any other code
									// reports false.
									if (errorCode.equalsIgnoreCase("0")) {
										ArrayList<Category> categoriesList = new ArrayList<>();
										// A reply without count throws JSONException and reports
										// false.
										String count = rootObj
												.getString("count");
										JSONArray categoriesArray = rootObj
												.getJSONArray("data");
										for (int i = 0; i < categoriesArray
												.length(); i++) {
											JSONObject categoryObj = categoriesArray
													.getJSONObject(i);

											String id = categoryObj
													.getString("id");
											String title = categoryObj
													.getString("title");
											String parent = categoryObj
													.getString("parent");
											String status = categoryObj
													.getString("status");
											String image = categoryObj.getString("image");
											// The four server fields are followed by the fixed
											// values "1", "0", "0", "0".
											Category category = new Category(id,
													title,parent,status,image,"1","0","0","0");
											categoriesList.add(category);

											// optJSONArray gives null when child is missing, so
											// such categories add no children. Each child follows
											// its parent, one level deep. For example, P1 with
											// children C1 and C2, followed by P2, gives P1, C1,
											// C2, P2.
											JSONArray subCategoriesArray = categoryObj
													.optJSONArray("child");
											if (subCategoriesArray != null) {
												for (int j = 0; j < subCategoriesArray
														.length(); j++) {
													JSONObject subCategoryObj = subCategoriesArray
															.getJSONObject(j);
													String subCatId = subCategoryObj.getString("id");
													String subCatTitle = subCategoryObj.getString("title");
													String subCatParent = subCategoryObj.getString("parent");
													String subCatStatus = subCategoryObj.getString("status");
													String subCatimage = subCategoryObj.getString("image");
													Category subCategory = new Category(subCatId,
															subCatTitle,subCatParent,subCatStatus,
															subCatimage,"1","0","0","0");
													categoriesList.add(subCategory);
													
												}
											}

										}
										// now push data to the local database
										DataBaseHelper dataBaseHelper = DataBaseHelper
												.getInstance(context);
										// Both database writes finish before the listener runs, so
										// a reload started from the listener sees the new rows.
										dataBaseHelper
												.syncCategoriesWithServer(categoriesList);
										dataBaseHelper
												.addCategories(categoriesList);
										iLoadCategoriesDetail
												.onCategoriesDownloaded(true);

									} else {
										
										iLoadCategoriesDetail
												.onCategoriesDownloaded(false);
										String errorDes = errorObj
												.optString("error_description");

									}
								} catch (JSONException e) {
									e.printStackTrace();
									iLoadCategoriesDetail
											.onCategoriesDownloaded(false);
								}
							} else {
								iLoadCategoriesDetail
										.onCategoriesDownloaded(false);
							}
						}
					});
			// Starts the request; the reply arrives in onPostExecute above.
			task.execute();
		} else {
			// This path runs inside the constructor, so the failure is reported later.
			reportFailureLater();
		}
	}

	public void setOnCategoriesDownloadListener(
			ILoadCategoriesDetail iLoadCategoriesDetail) {
		this.iLoadCategoriesDetail = iLoadCategoriesDetail;
	}
}

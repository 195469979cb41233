package com.novell.filr.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import com.novell.filr.android.TaskCallback;
import com.novell.filr.android.util.BrandingUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static entry points that each build an Intent for this service. The Intent carries an int under
 * COMMAND to pick the operation, its arguments as extras, and a ResultReceiver under "receiver"
 * that turns the reply into a callback call. Each receiver handles only result codes 1 (success)
 * and 2 (error). Any other code is dropped and the callback is never called.
 */
public class FilrRestService extends Service implements NetworkMonitor.Listener {
	private static final String TAG="FilrRestService";
	private static boolean deviceWiped = false;
	private static String cachedValue = null;
		
	public static final String CMD_LOGIN          = "0";
	public static final String CMD_SEARCH         = "1";
	public static final String CMD_RESOLVEITEM    = "5";
	public static final String CMD_GETCOMMENT	  = "8";
	public static final String CMD_LISTFOLDER     = "9";
	
	public static final int COMMAND_EVENT_SUCCESS = 1;
	public static final int COMMAND_ERROR = 2;
	
	
	private static String receiverExtraKey = "receiver";
	
	public static final String COMMAND = "command";
	
	/**
	 * Requests the total item count for the user.
	 * 
	 * @param context The context from the activity
	 * @param startIndex The start index sent with the request
	 * @param user SiteInfo representing the user.
	 * @param callback The result callback.
	 */
	public static void getTotalCount(Context context, int startIndex, SiteInfo user, final ResultCallback<Integer> callback) {
		Intent intent = new Intent(context, FilrRestService.class);

		// new Handler() binds to the calling thread's Looper, so these static methods must be
		// called from a thread that has one. Results are delivered on that thread.
		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				// Only codes 1 and 2 are handled. Getting "total_count" returns 0 if the key is
				// absent.
				if (resultCode == 1) {
					int totalCount = resultData.getInt("total_count");
					callback.onSuccess(totalCount);
				} else if (resultCode == 2) {
					// The callback is used without a null check, so callers must pass one. The
					// error code is always -1 here.
					Exception error = (Exception) resultData.getSerializable("exception");
					callback.onError(-1, error);
				}
			}
		});
		
		intent.putExtra(COMMAND, 12);
		intent.putExtra("user", user);
		intent.putExtra("start_index", startIndex);
		context.startService(intent);
	}

	/**
	 * Requests the total item count for the user, filtered by a collection.
	 * 
	 * @param context The context from the activity
	 * @param startIndex The start index sent with the request
	 * @param filterCollection The collection to filter by
	 * @param user SiteInfo representing the user.
	 * @param callback The result callback.
	 */
	public static void getFilteredTotalCount(Context context, int startIndex, CollectionType filterCollection, SiteInfo user, final ResultCallback<Integer> callback) {
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 1) {
					int totalCount = resultData.getInt("total_count");
					callback.onSuccess(totalCount);
				} else if (resultCode == 2) {
					Exception error = (Exception) resultData.getSerializable("exception");
					callback.onError(-1, error);
				}
			}
		});
		
		intent.putExtra(COMMAND, 13);
		intent.putExtra("user", user);
		intent.putExtra("start_index", startIndex);
		// The collection is sent through CollectionType.toOrdinal as an int, not as the enum
		// itself.
		intent.putExtra("filter", CollectionType.toOrdinal(filterCollection));
		context.startService(intent);
	}
	
	/**
	 * Resolves the contact with the given id.
	 * 
	 * @param context The context from the activity
	 * @param id id of the contact
	 * @param uri String representation of the Uri sent with the request
	 * @param user SiteInfo representing the user.
	 * @param callback The result callback.
	 */
	public static void getContact(Context context, long id, String uri, SiteInfo user, final ResultCallback<String> callback) {
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 1) {
					// The name comes back under "CONTACT", the same key the request uses as the
					// prefix of its id extra.
					String name = resultData.getString("CONTACT");
					callback.onSuccess(name);
				} else if (resultCode == 2) {
					Exception error = (Exception) resultData.getSerializable("exception");
					callback.onError(-1, error);
				}
			}
		});
		
		intent.putExtra(COMMAND, 7);
		intent.putExtra("user", user);
		intent.putExtra("uri", uri);
		intent.putExtra("CONTACT_ID", id);
		context.startService(intent);
	}
	

	public static void downloadBrandingPack(final Context context, SiteInfo site) {
		BrandingService.startDownload(context, site, new ResultCallback<File>() {
		
			@Override
			public void onError(int responseCode, Throwable ex) {
				// cool we just won't get custom branding
			}
		
			@Override
			public void onSuccess(final File file) {
				// Unzipping is file I/O, so it runs on its own thread rather than the thread that
				// delivered the download result.
				Thread thread	=	new Thread(
									new Runnable() {
										@Override
										public void run() {
											ZipInputStream		zis		=	null;
											try {
												zis = new ZipInputStream(new FileInputStream(file.getAbsolutePath()));
												ZipEntry zipEntry = null;
												while((zipEntry = zis.getNextEntry()) != null)
												{
													String parent = file.getParent();
													// Entries go into "tmp" beside the downloaded zip.
													// mkdirs runs only when the directory is missing, so
													// repeating the check for every entry is harmless.
													File tmpDir = new File(parent+"/tmp/");
													if(!tmpDir.exists()) {
														tmpDir.mkdirs();
													}
													
													String filename = parent+"/tmp/" + zipEntry.getName();
													// skip entries that would land outside the extraction directory
													if (!new File(filename).getCanonicalPath().startsWith(tmpDir.getCanonicalPath() + File.separator)) {
														continue;
													}
													if(zipEntry.isDirectory()){
														File uncompressedDirectory = new File(filename);
														if(uncompressedDirectory.isDirectory() == false) {
															uncompressedDirectory.mkdirs();
														}
													} else {
														// With append set to false, an entry whose name
														// matches an existing file replaces that file's
														// contents.
														FileOutputStream fos = new FileOutputStream(filename, false);
														
														try {
															byte[] buffer = new byte[1024];
															int read = 0;
															// ZipInputStream.read returns -1 at the end of the
															// current entry, so this copies exactly one entry.
															while((read = zis.read(buffer, 0, buffer.length)) >= 0){
																fos.write(buffer, 0, read);
															}
															fos.flush();
															zis.closeEntry();
														}
														finally {
															fos.close();
														}
													}
												}
											} catch (Exception ex) {
												Log.d(TAG, ex.getMessage());
											} finally {
												try {
													zis.close();
												} catch (IOException ex) {
													ex.printStackTrace();
												}
											}
											// This runs after the finally block, so it runs
											// whether or not extraction succeeded.
											BrandingUtil.prepareBrandingDir(BrandingUtil.getBrandingDir(context));
										}
									});
				thread.start();
			}
		});
	}
		
	
	/**
	 * Run a search.
	 * 
	 * @param context Activity context
	 * @param info A SiteInfo representing the current user
	 * @param results A SearchResults object that contains the current search parameters.
	 * @param callback The result callback.
	 */
	public static void search(Context context, SiteInfo info, SearchResults results, 
			final ResultCallback<SearchResults> callback) {
		
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 1) {
					SearchResults searchResults = resultData.getParcelable("search");
					callback.onSuccess(searchResults);
				} else if (resultCode == 2) {
					Exception error = (Exception) resultData.getSerializable("exception");
					callback.onError(-1, error);
				}
			}
		});
		
		// The string command constants are parsed to int here, so they must stay numeric and must
		// not clash with the literal command numbers used by the other methods.
		intent.putExtra(COMMAND, (Integer.parseInt(CMD_SEARCH)));
		intent.putExtra("search", results);
		intent.putExtra("user", info);
		context.startService(intent);
		
	}

	public static void getItemByUri(Context context, SiteInfo info, String uri, final ResultCallback<FilrItem> callback) {
		
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 1) {
					FilrItem item = resultData.getParcelable("filr_item");
					callback.onSuccess(item);
				} else if (resultCode == 2) {
					// On error the HTTP status comes from "response_code", which is 0 when the key
					// is absent.
					int status = resultData.getInt("response_code");
					Throwable error = (Throwable) resultData.getSerializable("exception");
					callback.onError(status, error);
				}
			}
		});
		
		intent.putExtra(COMMAND, (Integer.parseInt(CMD_RESOLVEITEM)));
		intent.putExtra("user", info);
		intent.putExtra("uri", uri);
		context.startService(intent);
		
	}

	public static void getCollection(Context context, CollectionType collectionType,
			final TaskCallback<Bundle> callback) {
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == COMMAND_EVENT_SUCCESS) {
					// The whole result bundle is handed over, so the callback must know the keys
					// the service writes for command 17.
					callback.onResult(resultData);
				} else if (resultCode == COMMAND_ERROR) {
					Exception ex = (Exception) resultData.getSerializable("exception");
					callback.onError(-1, ex);
				}
			}
		});
		
		intent.putExtra("collection_type",collectionType);
		intent.putExtra(COMMAND, 17);
		context.startService(intent);
	
	
	}


	
	public static void refreshSharesDefault(Context context, FilrItem parentFolder) {
		// Refreshes with syncToServer true and no callback, so the result is ignored.
		refreshShares(context, parentFolder, true, null);
	}
	
	
	
	public static void getFolderContents(Context context, final FilrItem parentFolder, int first, final TaskCallback<Bundle> callback) {
		
	
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == COMMAND_EVENT_SUCCESS) {
					// The folder passed in is put back into the result, overwriting any
					// "parent_folder" entry, so the callback always receives the folder it asked
					// about.
					resultData.putParcelable("parent_folder", parentFolder);
					callback.onResult(resultData);
				} else if (resultCode == COMMAND_ERROR) {
					Exception ex = (Exception) resultData.getSerializable("exception");
					callback.onError(-1, ex);
				}
			}
		});
		
		intent.putExtra(COMMAND, (Integer.parseInt(CMD_LISTFOLDER)));
		intent.putExtra("first", first);
		intent.putExtra("parent_folder", parentFolder);
		context.startService(intent);
		

	}
	
	 public static void deleteFile(Context context, final FilrItem item, final TaskCallback<Long> callback) {

	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "deleteFile finished");
						if (callback != null) {
							// The callback receives the entry id of the item passed in, not a
							// value from the result bundle.
							callback.onResult(item.getEntryId());
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "deleteFile returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
							// Bundle.getInt returns 0 when "response_code" is absent, so callers
							// may see 0 rather than an HTTP status.
							int responseCode = resultData.getInt("response_code");
							if (callback != null) {
								callback.onError(responseCode, ex);
						}
					}
				}
			});
			
			intent.putExtra(COMMAND, 23);
			intent.putExtra("filr_item", item);
			context.startService(intent);
	    }
	 
	 public static void getLibraryChanges(Context context, final FilrItem parentFolder, final ResultCallback<Bundle> callback) {
		Log.d("LIBCHANGES","inside library changes");
		 Intent intent = new Intent(context, FilrRestService.class);
		 intent.putExtra("parent_folder", parentFolder);
		 intent.putExtra(COMMAND, 37);

		 intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
		 @Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == COMMAND_EVENT_SUCCESS) {
					// As in getFolderContents, the requested folder is added to the result so the
					// callback can tell which folder changed.
					resultData.putParcelable("parent_folder", parentFolder);
					callback.onSuccess(resultData);
				} else if (resultCode == COMMAND_ERROR) {
					Exception ex = (Exception) resultData.getSerializable("exception");
					callback.onError(-1, ex);
				}
			}
		 });
		 
		 context.startService(intent);
	 }
	 
	 
	 /**
	  * This reuses the markRecent command (16) with no callback, not the command 18 that
	  * addFolderToCacheWithCallback sends.
	  */
	 public static void addFolderToCache(Context context, final FilrItem item, CollectionType collectionType) {
		 markRecent(context, item, collectionType, null);
	 }
	 
	 public static void addFolderToCacheWithCallback(Context context, final FilrItem folder, CollectionType collectionType, final TaskCallback<FilrItem> callback) {

	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "addFolderToCache finished");
						if (callback != null) {
							callback.onResult(folder);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "addFolderToCache returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
							if (callback != null) {
								callback.onError(-1, ex);
						}
					}
				}
			});
			
			intent.putExtra(COMMAND, 18);
			intent.putExtra("filr_item", folder);
			intent.putExtra("collection_type", collectionType);
			context.startService(intent);
	    }
	 
	 public static void markRecent(Context context, final FilrItem item, CollectionType collectionType, final ResultCallback<Long> callback) {
	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "Mark recent finished");
						if (callback != null) {
							// -1 is reported when the result carries no "RECENT_ID".
							long newId = resultData.getLong("RECENT_ID", -1);
							callback.onSuccess(newId);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "Mark recent returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
							if (callback != null) {
								callback.onError(-1, ex);
						}
					}
				}
			});
			
			intent.putExtra(COMMAND, 16);
			intent.putExtra("filr_item", item);
			intent.putExtra("collection_type", collectionType);
			context.startService(intent);
	    }
	 
	 public static void moveItem(Context context, final FilrItem item, 
			 FilrItem dest, final TaskCallback<Bundle> callback) {
	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "move finished");
						if (callback != null) {
							callback.onResult(resultData);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "move returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
						int responseCode = resultData.getInt("response_code");
						if (callback != null) {
							callback.onError(responseCode, ex);
						}
					}
				}
			});
			
			intent.putExtra(COMMAND, 27);
			intent.putExtra("filr_item", item);
			intent.putExtra("filr_folder", dest);
			context.startService(intent);
	    }
	 
	 public static void saveShareWithEmailNotify(Context context, final FilrItem filrItem, final Share share, boolean isExternalUserShare,
																 boolean sendEmailNotification, final TaskCallback<Share> callback) {
	    	
	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "saveShare finished");
						if (callback != null) {
							// The result is read with the untyped get and cast to Share. A
							// different type under "share" would throw ClassCastException on this
							// thread.
							Share share = (Share) resultData.get("share");
							callback.onResult(share);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "saveShare returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
							if (callback != null) {
								callback.onError(-1, ex);
						}
					}
				}
			});
			
			intent.putExtra("email_notify",sendEmailNotification);
			// Here "notify" carries isExternalUserShare, and the email flag goes under
			// "email_notify".
			intent.putExtra("notify", isExternalUserShare);
			intent.putExtra(COMMAND, 19);
			intent.putExtra("filr_item", filrItem);
			intent.putExtra("share", share);
			context.startService(intent);
	    }
	 
	 public static void saveShare(Context context, final FilrItem filrItem, final Share share, boolean isExternalUserShare, final TaskCallback<Share> callback) {
	    	
	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "saveShare finished");
						if (callback != null) {
							Share share = (Share) resultData.get("share");
							callback.onResult(share);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "saveShare returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
							if (callback != null) {
								callback.onError(-1, ex);
						}
					}
				}
			});
			
			// "notify" again carries isExternalUserShare. This command sends no "email_notify"
			// extra.
			intent.putExtra("notify", isExternalUserShare);
			intent.putExtra(COMMAND, 32);
			intent.putExtra("filr_item", filrItem);
			intent.putExtra("share", share);
			context.startService(intent);
	    }
	 

	public static void saveShareToEmails(Context context, final FilrItem filrItem, final Share share,String[] emails, boolean sendEmailNotification, final TaskCallback<Share> callback) {
	    	
	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "saveShare finished");
						if (callback != null) {
							Share share = (Share) resultData.get("share");
							callback.onResult(share);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "saveShare returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
							int responseCode = resultData.getInt("response_code");
							if (callback != null) {
								callback.onError(responseCode, ex);
						}
					}
				}
			});
			
			intent.putExtra("email_addresses", emails);
			// For command 33, "notify" carries the email-notification flag instead, so the meaning
			// of this key depends on the command.
			intent.putExtra("notify", sendEmailNotification);
			intent.putExtra(COMMAND, 33);
			intent.putExtra("filr_item", filrItem);
			intent.putExtra("share", share);
			context.startService(intent);
	    }
	 
   
	 public static void createFolder(Context context, FilrItem parentFolder, String name, final TaskCallback<Void> callback) {
	    	// A null or blank name returns without starting the service, and the callback is never
	    	// called.
	    	if (name == null || name.trim().length() == 0) return;
	    	
	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "new folder finished");
						if (callback != null) {
							// Success carries no data, so the callback receives null.
							callback.onResult(null);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "new folder returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
							int responseCode = resultData.getInt("response_code");
							if (callback != null) {
								callback.onError(responseCode, ex);
						}
					}
				}
			});
			
			intent.putExtra(COMMAND, 26);
			intent.putExtra("parent_folder", parentFolder);
			intent.putExtra("newFolder", name);
			context.startService(intent);
	    }
	    
	    public static void refreshShares(Context context, final FilrItem parentFolder, boolean syncToServer, final ResultCallback<Bundle> callback) {
	    	
	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "Refresh shares finished");
						if (callback != null) {
							callback.onSuccess(resultData);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Exception ex = (Exception) resultData.getSerializable("exception");
						Log.d(TAG, "Refresh shares returned an error", ex);
							if (callback != null) {
								callback.onError(-1, ex);
						}
					}
				}
			});

			intent.putExtra(COMMAND, 22);
			// syncToServer travels under the key "update_cache".
			intent.putExtra("update_cache", syncToServer);
			intent.putExtra("filr_item", parentFolder);
			context.startService(intent);
	    }
	    
	    public static void deleteShare(Context context, Share share, final TaskCallback<Void> callback) {
	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "deleteShare finished");
						if (callback != null) {
							callback.onResult(null);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "deleteShare returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
							if (callback != null) {
								callback.onError(-1, ex);
						}
					}
				}
			});
			
			intent.putExtra(COMMAND, 20);
			intent.putExtra("share", share);
			context.startService(intent);
	    }
	    
	    public static void getEntryCount(Context context, String uri, long entryId, SiteInfo user, final ResultCallback<Integer> callback) {
			Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == 1) {
						// Success always reports 0. The result bundle is not read.
						callback.onSuccess(0);
					} else if (resultCode == 2) {
						Exception error = (Exception) resultData.getSerializable("exception");
						callback.onError(-1, error);
					}
				}
			});
			
			intent.putExtra(COMMAND, 6);
			intent.putExtra("uri", uri);
			intent.putExtra("user", user);
			intent.putExtra("filr_item_entryID", entryId);
			context.startService(intent);
	}
	
	public static void login4(final Context context, String address, String username, String password, boolean checkServer, final TaskCallback<Void> callback) {
		
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				// This runs on both branches and clears the flag that login4 set once the request
				// was started.
				deviceWiped = false;
				SiteInfo user;
				if (resultCode == 1) {
					// The caller is told of success before the launch and cache steps below run.
					// Those steps see only the "user" parcel, not anything the callback does.
					callback.onResult(null);
					user = resultData.getParcelable("user");
					if ((user != null) && (user.getBranding() == null)) {
						FilrRestService.launch(context);
					}
					// The cache is cleared whether or not a branding URL exists. A branding
					// download starts only when the site reports an Android branding URL.
					if ((user != null) && (user.getAndroidBrandingUrl() != null)) {
						FilrRestService.clearCache(context);
						FilrRestService.downloadBrandingPack(context, user);
					} else {
						FilrRestService.clearCache(context);
					}
				} else if (resultCode == 2) {
					int status = resultData.getInt("response_code");
					Throwable error = (Throwable) resultData.getSerializable("exception");
					callback.onError(status, error);
				}
			}
		});
		
		intent.putExtra(COMMAND, (Integer.parseInt(CMD_LOGIN)));
		intent.putExtra("address", address);
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		intent.putExtra("check_server", checkServer);
		context.startService(intent);
		// The receiver posts to a Handler on this same thread, so this line always runs before any
		// result is handled. The flag therefore stays true from here until the first reply
		// arrives, and the receiver clears it on success and on error alike.
		deviceWiped = true;
		
	}
	
	
	public static void replyToComment(Context context, String receivedUri, String replyCommentTitle, String replyCommentText, 
			boolean isIos, final ResultCallback<Long> callback) {
		
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 1) {
					// Getting "comment_id" returns 0 if the key is absent.
					long id = resultData.getLong("comment_id");
					callback.onSuccess(id);
				} else if (resultCode == 2) {
					Exception ex = (Exception) resultData.getSerializable("exception");
					int responseCode = resultData.getInt("response_code");
					callback.onError(responseCode, ex);
				}
			}
		});
		
		intent.putExtra(COMMAND, (Integer.parseInt(CMD_GETCOMMENT)));
		intent.putExtra("reply_comment_title", replyCommentTitle);
		intent.putExtra("reply_comment_text", replyCommentText);
		intent.putExtra("uri", receivedUri);
		// The boolean isIos is sent under "uritype".
		intent.putExtra("uritype", isIos);
		context.startService(intent);

	}

	public static void notifyShares(Context context, ArrayList<Share> shares) {
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				// This request has no callback. Both outcomes are only logged.
				if (resultCode == 1) {
					Log.d(TAG, "notifyShares finished");
				} else if (resultCode == 2) {
					Exception err = (Exception) resultData.getSerializable("exception");
					Log.d(TAG, "notifyShares returned an error", err);
				}
			}
		});

		intent.putExtra(COMMAND, 21);
		// The shares go as a Parcelable list, so Share must implement Parcelable.
		intent.putParcelableArrayListExtra("shares", shares);
		context.startService(intent);

	}

}

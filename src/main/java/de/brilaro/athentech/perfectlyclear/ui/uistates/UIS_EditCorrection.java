/*
 * Runs the photo editing screen as one UI state. It keeps the image list and a preview index, and
 * builds a shared top bar, the Editor view and a tooltip overlay. The right top-bar button opens a
 * share dialog. From there the flow checks the Facebook login, then the Twitter login, then
 * switches forward to UIS_BatchEncode. Its callback saves, uploads to Facebook, uploads to
 * Twitter, starts email and shows the result, in that order, each step waiting for the one before.
 * The left button opens a back dialog for the camera or the album screen. Most user actions pass
 * through the editor's enqueueOrExecuteUserAction, so they run in turn with the editor's own work.
 */
package de.brilaro.athentech.perfectlyclear.ui.uistates;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Rect;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.athentech.perfectlyclear.intents.CameraIntent.OnCameraResultCallback;
import de.brilaro.athentech.perfectlyclear.intents.SendMailIntent;
import de.brilaro.athentech.perfectlyclear.socialnetworks.SocialNetwork.RequestListener;
import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.dialogs.DialogShare;
import de.brilaro.athentech.perfectlyclear.ui.dialogs.DialogShare.OnClickedShareListener;
import de.brilaro.athentech.perfectlyclear.ui.dialogs.DialogShare.ShareOptions;
import de.brilaro.athentech.perfectlyclear.ui.models.AdapterImageContainer;
import de.brilaro.athentech.perfectlyclear.ui.uistates.UIS_BatchEncode.EncodeResultCallback;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewTopBar;
import de.brilaro.athentech.perfectlyclear.ui.views.benchmark.DialogFail;
import de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor.Editor;
import de.brilaro.athentech.perfectlyclear.ui.views.tooltip.ViewPerfectlyClearTooltips;
import de.brilaro.lib.dialog.DialogError;
import de.brilaro.lib.dialog.DialogSpeechBallonConfig;
import de.brilaro.lib.dialog.DialogSpeechBalloon;
import de.brilaro.lib.ip.ImageProcessorBatchHandler.BatchHandlerOptions;
import de.brilaro.lib.ip.ImageProcessorBatchHandler.BatchItem;
import de.brilaro.lib.ip.ImageProcessorBatchHandler.BatchState;
import de.brilaro.lib.ui.states.BasicUserInterfaceState;
import de.brilaro.lib.ui.states.BasicUserInterfaceState.OnSwitchState;
import de.brilaro.lib.ui.states.SwitchingException;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the Editor's status callback by passing this into the Editor constructor.
 */
public class UIS_EditCorrection extends BasicUserInterfaceState<UIController, Customization> implements Editor.EditorStatusCallback{

	/**
	 * Either handed in by the caller and reused, or created and added as a child in the
	 * constructor; its listeners are detached in releasePriorStateChange.
	 */
	private ViewTopBar						mViewTopBar;
	private Editor							mViewEditCorrection;
	/**
	 * Holds the caller's list object itself, not a copy. The camera path clears and refills it,
	 * and the same list goes to the editor and to UIS_BatchEncode.
	 */
	private List<MediaStoreImageInfo>		mImages;
	/**
	 * Index of the image first shown in the editor, clamped into the bounds of mImages by the
	 * constructor.
	 */
	private int								mPreviewNo;

	/**
	 * The controller's adapter, loaded here with the current images and reset when the camera path
	 * replaces them.
	 */
	private AdapterImageContainer			mAdapterImageContainer;


	/**
	 * Shared count of upload callbacks in one Facebook or Twitter pass; each pass resets it to 0
	 * before posting.
	 */
	private int								mProcessedImgCount;
	private ViewPerfectlyClearTooltips mTooltips;


	public UIS_EditCorrection(UIController controller, final String actionName, ViewTopBar viewTopBar, List<MediaStoreImageInfo> images, int previewNo)
			throws SwitchingException {
		super(controller, actionName, viewTopBar);

		mImages = images;

		// Clamps the preview index into the list: with 3 images, -2 becomes 0 and 5 becomes 2. An
		// empty list leaves it at -1, because the second check sets size()-1.
		if (previewNo < 0) {
			previewNo = 0;
		}
		if (previewNo >= images.size()) {
			previewNo = images.size() - 1;
		}

		mPreviewNo = previewNo;


		// Takes the controller's adapter and loads it with the images passed to this state.
		if (mAdapterImageContainer == null)
			mAdapterImageContainer = mController.getAdapterImageContainer();
		mAdapterImageContainer.updateImageList(images);



		// Reuses the caller's top bar so it stays in place across states; only a newly created one
		// is added as a child here.
		if (viewTopBar != null)
			mViewTopBar = viewTopBar;
		else {
			mViewTopBar = new ViewTopBar(mController);
			addView(mViewTopBar);
		}

		mViewTopBar.setBtnRightStyle(1);
		mViewTopBar.setBtnRightVisible(true);
		mViewTopBar.setBtnLeftStyle(0);

		mViewTopBar.setListenerBtnLeft(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showBackDialog();
			}
		});

		// Share runs as a queued editor action. It opens the share dialog when export is allowed,
		// else the purchase dialog anchored to the pressed button.
		mViewTopBar.setListenerBtnRight(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				mViewEditCorrection.enqueueOrExecuteUserAction(new Runnable() {
					@Override
					public void run() {
						if (mViewEditCorrection.isExportAllowed())
							showShareDialog();
						else
							mViewEditCorrection.showPurchaseDialog(v, null);
					}
				});
			}
		});

		// Assigned before any click can reach the top-bar listeners above, which read this field
		// only when clicked. The top margin comes from the bar's solid height.
		mViewEditCorrection = new Editor(mController, mViewTopBar, previewNo, this);
		mViewEditCorrection.setTopBarMargin(mViewTopBar.getSolidHeight());
		// The help listener reads mTooltips at click time, so creating the tooltips after this
		// line is enough.
		mViewEditCorrection.getHelpBtn().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTooltips.showTooltips();
				FlurryAgent.logEvent("edit info");
			}
		});
		// Inserted at index 0 so it draws beneath the top bar and the tooltip overlay, which are
		// later children.
		addView(mViewEditCorrection, 0);

		mTooltips = new ViewPerfectlyClearTooltips(mController.getContext(), mController);
		addView(mTooltips);
	}

	/**
	 * Clears the camera result callback so a camera result that arrives after this state ends is
	 * not delivered to it.
	 */
	@Override protected void release() {
		mController.getActivity().getCameraIntent().setOnCameraResultCallback(null);
	}

	/**
	 * Removes this state's listeners from the top bar, which may be handed to the next state.
	 */
	@Override protected void releasePriorStateChange() {
		mViewTopBar.setListenerBtnLeft(null);
		mViewTopBar.setListenerBtnRight(null);
		mViewTopBar.setSettingsMenuListener(null);
	}


	/**
	 * Runs finished at once when Facebook was not chosen, so finished must be non-null on that
	 * path. Otherwise it logs in if needed. On error or cancel it clears sendToFacebook so the
	 * later upload and result steps skip Facebook. After an error it continues only once the error
	 * dialog is dismissed.
	 */
	private void checkLoginFacebook(final ShareOptions opts, final Runnable finished) {
		if (!opts.sendToFacebook)
			finished.run();
		else {
			mController.getActivity().getSNFacebook().loginIfNeeded(new RequestListener() {
				@Override public void onSuccessful() {
					if (finished != null) {
						finished.run();
					}
				}

				@Override public void onError(String message) {
					opts.sendToFacebook = false;
					showResultErrorMessage(message, new OnDismissListener() {

						@Override public void onDismiss(DialogInterface dialog) {
							if (finished != null)
								finished.run();
						}
					});
				}

				@Override public void onCanceled() {
					opts.sendToFacebook = false;
					mController.progressDialogDismiss();
					if (finished != null) {
						finished.run();
					}
				}
			});
		}
	}

	/**
	 * Same pattern as the Facebook check, for Twitter. A cancel here clears the flag and continues
	 * without touching the progress dialog.
	 */
	private void checkLoginTwitter(final ShareOptions opts, final Runnable finished) {
		if (!opts.sendToTwitter)
			finished.run();
		else {
			mController.getActivity().getSNTwitter().loginIfNeeded(new RequestListener() {
				@Override public void onSuccessful() {
					if (finished != null) {
						finished.run();
					}
				}

				@Override public void onError(String message) {
					opts.sendToTwitter = false;
					showResultErrorMessage(message, new OnDismissListener() {

						@Override public void onDismiss(DialogInterface dialog) {
							if (finished != null)
								finished.run();
						}
					});
				}

				@Override public void onCanceled() {
					opts.sendToTwitter = false;
					if (finished != null) {
						finished.run();
					}
				}
			});
		}
	}

	/**
	 * Shows the share options in a speech-balloon dialog pointing at the right top-bar button's
	 * on-screen bounds.
	 */
	private void showShareDialog() {
		DialogSpeechBallonConfig config = new DialogSpeechBallonConfig();
		config.drawableResBackground = -1;
		config.drawableResArrowTopRight = -1;
		config.drawableResArrowTopLeft = -1;
		config.drawableResArrowBottomRight = -1;
		config.drawableResArrowBottomLeft = -1;
		final DialogShare dlg = new DialogShare(mContext, mViewTopBar.getBtnRightBoundsOnScreen(), config);
		dlg.setOnClickedShareListener(new OnClickedShareListener() {
			@Override
			public void onShare(final ShareOptions opts) {
				// Saves the editor's current settings and closes the dialog before the login
				// checks and encoding start.
				mViewEditCorrection.persistCurrentSettings();
				dlg.dismiss();
				// Chains Facebook login, then Twitter login, then share. Each step calls the next
				// only through its finished runnable.
				checkLoginFacebook(opts, new Runnable() {
					@Override
					public void run() {
						checkLoginTwitter(opts, new Runnable() {
							@Override
							public void run() {
								share(opts);
							}
						});
					}
				});
				String share = "Share";
				FlurryAgent.logEvent(share);
			}
		});
		// Cancelling the dialog only logs an analytics event; nothing is encoded or shared.
		dlg.setOnCancelListener(new OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				String share = "Share Cancelled";
				FlurryAgent.logEvent(share);


			}
		});


		dlg.show();
	}

	
	
	

	/**
	 * Does nothing when no target is selected, for example when only Facebook was chosen and its
	 * login failed. Otherwise it switches forward to UIS_BatchEncode. Its finished callback
	 * refreshes the files first and runs synchronously. Facebook, then Twitter, then email and the
	 * result follow, each started from the previous step's finished runnable.
	 */
	private void share(final ShareOptions opts) {
		if (opts.saveToFilesystem || opts.sendPerEmail || opts.sendToFacebook || opts.sendToTwitter) {
				mViewEditCorrection.enqueueOrExecuteUserAction(new Runnable() {
					@Override
					public void run() {
						setGoingForward(new OnSwitchState() {
							@Override
							public void switchState() throws SwitchingException {
								mViewTopBar.hideSettingsMenu();
								new UIS_BatchEncode(mController, null, "user has pressed share now in share dialog", mViewTopBar, mImages,
										new EncodeResultCallback() {
											@Override
											public void finished(final List<BatchItem> items, final List<MediaStoreImageInfo> images, final Runnable gotoLastState) {
												saveToFilespace(opts, items, images);
												sendToFacebook(opts, items, images, new Runnable() {
													@Override
													public void run() {
														sendToTwitter(opts, items, images, new Runnable() {
															@Override
															public void run() {
																sendPerEmail(opts, items, images);
																showResult(opts, items, images, gotoLastState);
															}
														});
													}
												});
											}
										});
							}
						});
					}
				});
		}
	}



	/**
	 * Collects every item whose state is neither SUCCESS nor SUCCESS_LOWMEMORY, so SUCCESS_SLOPPY
	 * items are included. Example: states SUCCESS, SUCCESS_SLOPPY and FAILED give a list of the
	 * last two and log two analytics events.
	 */
	private List<BatchItem> getFailedBatchEntries(List<BatchItem> items) {
		ArrayList<BatchItem> res = new ArrayList<BatchItem>();
		
		for (BatchItem item : items) 
		{
			if(item.getStatus().getState()!= BatchState.SUCCESS && item.getStatus().getState()!= BatchState.SUCCESS_LOWMEMORY){  res.add(item); }
			if(item.getStatus().getState()==BatchState.SUCCESS_SLOPPY)
			{	FlurryAgent.logEvent("Image saved but reduced in size due to low memory");}
			else if(item.getStatus().getState()==BatchState.FAILED)
			{	FlurryAgent.logEvent("Image not saved");}
		}
		
		
		return res;
	}
	
	/**
	 * Shows the benchmark-configured failure dialog with the given message and statistics for the
	 * given items.
	 */
	private void showBatchResultMessage(List<BatchItem> items, final String msg) {
		DialogFail dlg = new DialogFail(mContext, mController.getCustomization().getConfigBenchmark(), msg);
		dlg.setStats(items);
		dlg.show();
	}

	/**
	 * In modal mode, posts an info dialog after a 1000 ms delay; otherwise shows a long toast at
	 * once.
	 */
	private void showResultMessage(final String msg, boolean modal) {
		if (modal) {
			mController.postDelayed(new Runnable() {
				@Override
				public void run() {
					mController.getCustomization().createDialogInfo(mContext, null).setMessage(msg).show();
				}
			}, 1000);
		}
		else
			Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * The dismiss listener is how callers resume their flow after the user closes the error.
	 */
	private void showResultErrorMessage(String msg, OnDismissListener dismissListener) {
		DialogError err = mController.getCustomization().createDialogError(mContext, null);
		err.setMessage(msg);
		err.setOnDismissListener(dismissListener);
		err.show();
	}

	/**
	 * Runs finished at once when Twitter was not chosen. Otherwise it shows a progress dialog,
	 * worded singular or plural from mImages.size(), and posts each item that did not fail. The
	 * flow resumes through finished after the last counted success, after an error dialog is
	 * dismissed, or on cancel.
	 */
	private void sendToTwitter(final ShareOptions opts, final List<BatchItem> items, List<MediaStoreImageInfo> images, final Runnable finished) {
		if (!opts.sendToTwitter)
			finished.run();
		else {
			mController.progressDialogShow(
					getRString(R.string.athentech_view_export_upload_pleasewait),
					(((mImages.size() > 1) ? mContext.getString(R.string.athentech_view_export_upload_upimages) : mContext
							.getString(R.string.athentech_view_export_upload_upimage))) + " " + mContext.getString(R.string.athentech_view_export_twitter),
					true,
					false);
			mProcessedImgCount = 0;
			for (int i = 0; i < items.size(); i++) {
				BatchItem item = items.get(i);
				// Failed items are skipped, but the caption number uses the list position. With
				// items at 0 and 2 succeeding and 1 failing, captions read (1) and (3).
				if (!item.isFailed()) {
					mController.getActivity().getSNTwitter()
							.postImage(Uri.fromFile(new File(item.getOutputFilename())),
									getRString(R.string.athentech_view_export_twitter_caption_photo) + " (" + (i + 1) + ") ", new RequestListener() {

								// Belongs to this one listener; the class field mProcessedImgCount
								// is the counter shared by all uploads of the pass.
								private int		mProcessedImageCount	= 0;

								@Override
								public void onSuccessful() {
									mProcessedImageCount++;
									mController.progressDialogUpdateMessage(getRString(R.string.athentech_view_export_upload_uploading_img_of,
											mProcessedImageCount, items.size())
											+ " " + mContext.getString(R.string.athentech_view_export_twitter));
									imageProcessed();
								}

								@Override
								public void onError(String message) {
									mController.progressDialogDismiss();
									showResultErrorMessage(message, new OnDismissListener() {

										@Override
										public void onDismiss(DialogInterface arg0) {
											finished.run();
										}
									});
									String fail = "Share Twitter Failed";
									FlurryAgent.logEvent(fail);
								}

								@Override
								public void onCanceled() {
									finished.run();
								}

								private void imageProcessed() {
									mProcessedImgCount++;
									// Completion is reached when the shared count hits
									// items.size(). With 3 items, the third success dismisses the
									// progress dialog and runs finished.
									if (mProcessedImgCount >= items.size()) {
										mController.progressDialogDismiss();
										if (mProcessedImageCount == 0) {
											onError(getRString(R.string.athentech_view_export_noimage) + " " + getRString(R.string.athentech_view_export_to_twitter)
													+ ".");
										}
										else
											finished.run();
									}
								}
							});
				}
			}
		}
	}

	/**
	 * Facebook counterpart of sendToTwitter. It posts every item with the same caption, and its
	 * cancel path also dismisses the progress dialog before continuing.
	 */
	private void sendToFacebook(final ShareOptions opts, final List<BatchItem> items, List<MediaStoreImageInfo> images, final Runnable finished) {
		if (!opts.sendToFacebook)
			finished.run();
		else {
			mController.progressDialogShow(
					getRString(R.string.athentech_view_export_upload_pleasewait),
					(((mImages.size() > 1) ? mContext.getString(R.string.athentech_view_export_upload_upimages) : mContext
							.getString(R.string.athentech_view_export_upload_upimage))) + " " + mContext.getString(R.string.athentech_view_export_facebook),
					true,
					false);
			mProcessedImgCount = 0;
			for (BatchItem img : items) {
				mController.getActivity().getSNFacebook()
						.postImage(Uri.fromFile(new File(img.getOutputFilename())), getRString(R.string.athentech_view_export_facebook_caption_photo), new RequestListener() {
							private int	mProcessedImageCount	= 1;

							@Override
							public void onSuccessful() {
								mProcessedImageCount++;
								mController.progressDialogUpdateMessage(getRString(R.string.athentech_view_export_upload_uploading_img_of,
										mProcessedImageCount, items.size())
										+ " " + mContext.getString(R.string.athentech_view_export_facebook));
								imageProcessed();
							}

							@Override
							public void onError(String message) {
								mController.progressDialogDismiss();
								showResultErrorMessage(message, new OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface arg0) {
										finished.run();
									}
								});
								String fail = "Share Facebook Failed";
								FlurryAgent.logEvent(fail);
							}

							@Override
							public void onCanceled() {
								mController.progressDialogDismiss();
								finished.run();
							}

							private void imageProcessed() {
								mProcessedImgCount++;
								// Same completion rule as the Twitter pass: the shared counter
								// reaching items.size() dismisses progress and resumes the flow.
								if (mProcessedImgCount >= items.size()) {
									mController.progressDialogDismiss();
									if (mProcessedImageCount == 0) {
										onError(getRString(R.string.athentech_view_export_noimage) + " " + getRString(R.string.athentech_view_export_to_facebook) + ".");
									}
									else
										finished.run();
								}
							}
						});
			}
		}
	}

	// //////////////////////////////////////////////////////////////
	/**
	 * Share Options
	 */
	private void showResult(final ShareOptions opts, final List<BatchItem> items, final List<MediaStoreImageInfo> images, final Runnable gotoLastState) {

		BatchHandlerOptions settings = null;
		if (settings == null) {
			// Reads the batch processor settings from the application's state control;
			// benchmarkEnabled chooses between the benchmark screen and a result message.
			settings = mController.getActivity().getWDYApplication().getStateControl().getBatchProcessorSettings();
		}
		// In benchmark mode it switches forward to UIS_BenchmarkResult instead of showing a
		// message. The switch waits 1000 ms when an email intent was just requested.
		if (settings.benchmarkEnabled) {
			final Runnable runResult = new Runnable() {
				@Override
				public void run() {
					setGoingForward(new OnSwitchState() {
						@Override
						public void switchState() throws SwitchingException {
							mViewTopBar.closeSettingsMenu();
							new UIS_BenchmarkResult(mController, "app. has finished processing",
									mViewTopBar, items, images);
						}
					});
				}
			};
			if (opts.sendPerEmail)
				mController.postDelayed(runResult, 1000);
			else
				runResult.run();
		}
		else {
			// The result is modal when email was chosen, so a delayed dialog replaces the toast.
			boolean modal = opts.sendPerEmail;

			String resultMsg = "";
			if (images.size() > 1)
				resultMsg += getRString(R.string.athentech_view_export_upload_nimages, images.size());
			else
				resultMsg += getRString(R.string.athentech_view_export_upload_1image);
			// Builds the destination phrase: last holds the newest destination and to collects the
			// earlier ones. With filesystem, Facebook and email, to becomes "filesystem, Facebook"
			// and last becomes email. The message then reads "… filesystem, Facebook and email."
			String to = null, last = null;
			if (opts.saveToFilesystem) {
				last = getRString(R.string.athentech_view_export_to_filesystem);
			}
			if (opts.sendToFacebook) {
				if (last == null) {
					last = getRString(R.string.athentech_view_export_to_facebook);

				}
				else {
					to = last;
					last = getRString(R.string.athentech_view_export_to_facebook);
				}
				String share = "Share Facebook";
				FlurryAgent.logEvent(share);
			}
			if (opts.sendToTwitter) {
				if (last == null) {
					last = getRString(R.string.athentech_view_export_to_twitter);
				}
				else {
					if (to == null)
						to = last;
					else
						to += ", " + last;
					last = getRString(R.string.athentech_view_export_to_twitter);
				}
				String share = "Share Twitter";
				FlurryAgent.logEvent(share);
			}
			if (opts.sendPerEmail) {
				if (last == null) {
					last = getRString(R.string.athentech_view_export_per_email);
				}
				else {
					if (to == null)
						to = last;
					else
						to += ", " + last;
					last = getRString(R.string.athentech_view_export_per_email);
				}
				String share = "Share Email";
				FlurryAgent.logEvent(share);
			}
			// Several destinations are joined with the localized "and" before the last one; a
			// single destination is appended alone.
			if (to != null && to.length() > 1) {
				resultMsg += " " + to + " " + getRString(R.string.athentech_view_export_upload_and) + " " + last;
			}
			else
				resultMsg += " " + last;


			resultMsg += ".";	
			
			// Items that did not fully succeed appear in a separate failure dialog, on top of the
			// normal result message.
			List<BatchItem> failed = getFailedBatchEntries(items);	
		
		
			if(failed.size() > 0){
				showBatchResultMessage(failed, resultMsg);
			}
			
			showResultMessage(resultMsg, modal);

			// Returns through the runnable supplied by UIS_BatchEncode once the messages have been
			// issued.
			gotoLastState.run();
		}
	}

	/**
	 * Attaches the output filename of every item, whether or not it failed, and requests the mail
	 * intent. It does not wait for the mail app, so showResult follows at once.
	 */
	private void sendPerEmail(final ShareOptions opts, final List<BatchItem> items, List<MediaStoreImageInfo> images) {
		if (opts.sendPerEmail) {
			String subject = mContext.getString(R.string.athentech_view_export_email_subject);
			ArrayList<String> files = new ArrayList<String>();
			for (BatchItem img : items) {
				files.add(img.getOutputFilename());
			}
			SendMailIntent intent = new SendMailIntent(mController.getActivity(), subject, files, mContext.getString(R.string.athentech_view_export_email_body));
			intent.requestIntent();
		}
	}

	/**
	 * Writes nothing itself. It only forces the image file provider to reload so the saved images
	 * show up in its lists.
	 */
	private void saveToFilespace(ShareOptions opts, List<BatchItem> items, List<MediaStoreImageInfo> images) {
		if (opts.saveToFilesystem) {
			mController.getImageFileProvider().reloadImages(true);
		}
	}

	// //////////////////////////////////////////////////////////////
	/**
	 * Back dialog
	 */

	private void showBackDialog() {
		// Same balloon configuration as the share dialog, but it points at the left top-bar
		// button.
		DialogSpeechBallonConfig config = new DialogSpeechBallonConfig();
		config.drawableResBackground = -1;
		config.drawableResArrowTopRight = -1;
		config.drawableResArrowTopLeft = -1;
		config.drawableResArrowBottomRight = -1;
		config.drawableResArrowBottomLeft = -1;
		final DialogBack dlg = new DialogBack(mContext, mViewTopBar.getBtnLeftBoundsOnScreen(), config);
		dlg.show();
	}

	/**
	 * Back menu with two choices. Open camera stays in this state and swaps in the captured photo.
	 * Open photo switches back to the album screen.
	 */
	private class DialogBack extends DialogSpeechBalloon {
		public DialogBack(Context context, Rect target, DialogSpeechBallonConfig config) {
			super(context, target, config);
		}

		@Override
		public View createContent(Context context) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.dialog_vieweditcorrection_back, null);

			View btnOpenCamera = v.findViewById(R.id.btn_opencamera);
			btnOpenCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts the camera and clears the editor before any result arrives. The
					// callback then replaces the images with just the captured file.
					mViewEditCorrection.enqueueOrExecuteUserAction(new Runnable() {
						@Override
						public void run() {
							mController.logActionAndNextState("user has pressed open camera in back menu", "camera screen");
							mController.getActivity().getCameraIntent().requestIntent();
							mViewEditCorrection.hideEditorTools();
							mViewEditCorrection.editPreviewImage(null, true); // clear images
							mViewEditCorrection.setPresetDefault(false);
							mController.getActivity().getCameraIntent().setOnCameraResultCallback(new OnCameraResultCallback() {
								@Override
								public void onCameraResult(File f) {
									DialogBack.this.dismiss();
									// Wraps the captured file's absolute path as the only image
									// entry.
									MediaStoreImageInfo tmp = new MediaStoreImageInfo(-1, null, null, -1, f.getAbsolutePath());
									// FIXME set correct bucket id/name

									mImages.clear();
									mImages.add(tmp);

									mController.logActionAndNextState("user has taken image with camera", "camera screen");
									// Unregisters right after the first result, so a later camera
									// result does not run this replacement again.
									mController.getActivity().getCameraIntent().setOnCameraResultCallback(null);

									if (mImages != null) {
										// Resets the adapter to the single captured image and
										// reopens the editor on index 0.
										mAdapterImageContainer.clear();
										mAdapterImageContainer.addImageToList(tmp);
										mViewEditCorrection.editPreviewImages(mImages, 0, false);
									}
									mViewEditCorrection.showEditorTools();
								}
							});
						}
					});
				}
			});

			View btnOpenPhoto = v.findViewById(R.id.btn_openphoto);
			btnOpenPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewEditCorrection.enqueueOrExecuteUserAction(new Runnable() {
						@Override
						public void run() {
							DialogBack.this.dismiss();
							setGoingBackward(new OnSwitchState() {
								@Override
								public void switchState() throws SwitchingException {
									mViewTopBar.closeSettingsMenu();
									// Replaces the adapter container before the album screen is
									// built.
									mController.createNewAndDeleteOldAdapterImageContainer();
									new UIS_AlbumsPhotos(mController, "user has pressed open photo in back menu", mViewTopBar);
								}
							});
						}
					});
				}
			});
			return v;
		}
	}

	@Override
	protected void onAppear() {
		super.onAppear();
		editImages();
	}

	public void editImages() {
		mViewEditCorrection.editPreviewImages(mImages, mPreviewNo, true);
	}

	/**
	 * ActivityState
	 */

	@Override
	public void activityOnPause() {
		super.activityOnPause();
		mViewEditCorrection.onActivityPause();
	}

	@Override
	public void activityOnResume() {
		super.activityOnResume();
		mViewEditCorrection.onActivityResume();
	}

	
	@Override
	public boolean dispatchBackButtonClick() {
		mViewEditCorrection.enqueueOrExecuteUserAction(new Runnable() {
			@Override
			public void run() {
				setGoingBackward(new OnSwitchState() {
					@Override
					public void switchState() throws SwitchingException {
						mController.createNewAndDeleteOldAdapterImageContainer();

						Class<? extends BasicUserInterfaceState<?, ?>> lastState = mController.popStateFromHistory();
						if(lastState==UIS_AlbumsPhotos.class){
							mViewTopBar.closeSettingsMenu();
							new UIS_AlbumsPhotos(mController, "user has pressed back button", mViewTopBar);
						}else{
							finish();
						}
					}
				});
			}
		});

		return true; 
		
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {

		int w = mController.getWidth();
		int h = mController.getHeight();

		if (isOrientationLandscape()) {
			mViewEditCorrection.layout(0, 0, w, h);
			mViewTopBar.layout(mViewEditCorrection.getRightOfCorrectionsBar(), 0, w, mViewTopBar.getMeasuredHeight());
		}
		else {
			mViewTopBar.layout(0, 0, w, mViewTopBar.getMeasuredHeight());
			mViewEditCorrection.layout(0, mViewTopBar.getSolidHeight(), w, h);
		}

		mTooltips.layout(0, 0, w, h);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		int hSpec;
		if (isOrientationLandscape()) {
			hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		}
		else {
			hSpec = MeasureSpec.makeMeasureSpec(h - mViewTopBar.getSolidHeight(), MeasureSpec.EXACTLY);
		}

		mViewEditCorrection.measure(wSpec, hSpec);

		if (isOrientationLandscape()) {
			wSpec = MeasureSpec.makeMeasureSpec(w - mViewEditCorrection.getMeasuredWidthOfCorrectionsBar() - mViewEditCorrection.getMeasuredWidthOfPresetsBar(),
					MeasureSpec.EXACTLY);
			mViewTopBar.measure(wSpec, heightMeasureSpec);
		}
		else
			mViewTopBar.measure(widthMeasureSpec, heightMeasureSpec);

		mTooltips.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public String getName() {
		return "Edit Correction Screen";
	}

	/**
	 * Return UIS_AlbumsPhotos
	 */
	@Override
	public void onUnrecoverableError(Throwable t) {
		setGoingBackward(new OnSwitchState() {
			@Override
			public void switchState() throws SwitchingException {
				mViewTopBar.closeSettingsMenu();
				mController.createNewAndDeleteOldAdapterImageContainer();
				new UIS_AlbumsPhotos(mController, "onUnrecoverableError in editor", mViewTopBar);

			}
		});
	}
}

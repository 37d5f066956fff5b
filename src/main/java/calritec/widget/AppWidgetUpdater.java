package calritec.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import calritec.MainActivity;
import calritec.MyLog;
import calritec.R;
import calritec.Utils;

import java.util.Objects;

/**
 * Builds the RemoteViews of our widget (see {@link CalritecAppWidget}) from the current control states, error states and
 * sending animations. Instantiating this class also stores the isTablet flag in {@link calritec.Utils Utils}.
 */
public class AppWidgetUpdater
{
    /**
     * The following codes will each be used in the appIntentParam parameter when creating a PendingIntent that will start our
     * MainActivity on click on one of the error states.
     */
    private static final String APPINTENT_LAUNCH_SYSAP_SELECTION = "selectsysap";
    private static final String APPINTENT_LAUNCH_FROM_NOFAVORITES_ANDROID_TABLET = "nofavorites";

    /**
     * These are all possible states of the MainContentLayout.
     */
    private enum DisplayState
    {
        NotInitialized,
        Normal,
        ConnectionError,
        GenericError,
        NoSysAPSelectedError,
        ManualDisconnect
    }

    /**
     * Incrementing request code for every created PendingIntent, to be unique each time. If two PendingIntents with the same
     * request code are created, an outdated PendingIntent with old ControlState information would be sent when the widget is
     * clicked.
     */
    private static int mRequestCodeCounter = 1;

    // Widget I/O stores
    private ControlState[] mStates = new ControlState[0];
    /**
     * Empty arrays let all loops run zero times before the first update.
     */
    private BubbleAnimationState[] mAnimationStates = new BubbleAnimationState[0];
    private DisplayState mDisplayState = DisplayState.NotInitialized;
    private boolean mShowIsConnecting = false;
    private String mErrorMessage = "";
    private String mErrorAppIntentParam = null;

    // Destination
    private final boolean mIsTablet;
    private final Context mContext;

    /**
     * Constructor of AppWidgetUpdater that sets the mContext and mIsTablet variables. It also calls
     * {@link calritec.Utils#setIsTablet(boolean isTablet) Utils.setIsTablet(mIsTablet)}.
     * @param context Context containing e.g. resources and package name.
     */
    AppWidgetUpdater(Context context)
    {
        mContext = context;
        // mIsTablet is fixed for the life of this instance and decides the no-favorites click
        // target.
        mIsTablet = Utils.calculateIsTablet(mContext);
        Utils.setIsTablet(mIsTablet);
    }

    /**
     * Receives a new ControlState array and stores it in mStates to be used by
     * {@link #updateAppWidget(AppWidgetManager, int) updateAppWidget}. The mDisplayState is set to Normal each time here.
     * This method is also responsible for resetting the BubbleAnimationState array.
     *
     * @param newStates New ControlState array.
     */
    void updateBubbleStates(ControlState[] newStates)
    {
        // New states always replace any previous error or disconnect state and its message.
        mDisplayState = DisplayState.Normal;
        mErrorMessage = "";
        mErrorAppIntentParam = null;

        /*
         * For each update, we need to check whether the contents of the states array is still the same and only
         * reset animation states if the ControlState array changed.
         */
        boolean sameFavoriteChannels = true;
        // When mStates is still empty, the loop below runs zero times and the channels count as
        // the same. The length check at the reallocation below then creates fresh animation
        // states.
        if (mStates.length != 0 && mStates.length != newStates.length) {
            sameFavoriteChannels = false;
        } else {
            for (int stateIdx = 0; stateIdx < mStates.length; stateIdx++) {
                // This does not stop at the first mismatch, so every differing index is logged.
                if (!Objects.equals(mStates[stateIdx].mChannelSerial, newStates[stateIdx].mChannelSerial)) {
                    MyLog.i("AppWidgetUpdater.updateBubbleStates(): new states array contents mismatch: Have serial "
                            + newStates[stateIdx].mChannelSerial + " at index "
                            + stateIdx + ", expected " + mStates[stateIdx].mChannelSerial);
                    sameFavoriteChannels = false;
                }
            }
        }

        // Reset "is sending" status of controls that were updated in C++
        if (sameFavoriteChannels && mAnimationStates.length == newStates.length) {
            for (int stateIdx = 0; stateIdx < mAnimationStates.length; stateIdx++) {
                if (mAnimationStates[stateIdx].mIsSending) {
                    // A control is treated as updated once either its pending datapoint or its
                    // pending value differs from the last update, and only then does its sending
                    // animation stop.
                    if (!(mStates[stateIdx].mNextDataPointToWriteTo.equals(newStates[stateIdx].mNextDataPointToWriteTo)
                          && mStates[stateIdx].mNextValueToWrite.equals(newStates[stateIdx].mNextValueToWrite))) {
                        MyLog.d("Control " + stateIdx + " was updated, stopping animation.");
                        mAnimationStates[stateIdx].mIsSending = false;
                        mAnimationStates[stateIdx].mIsSendingTimestamp = 0;
                    }
                }
            }
        }
        // The old array must be replaced only after the comparisons above, because both loops read
        // the previous states.
        mStates = newStates;

        // This keeps the invariant that mAnimationStates has the same length as mStates.
        // setSendingData and resetSendingDataAfterTimeout index both arrays with the same index. A
        // changed channel list or a changed length drops every running sending flag.
        if (mAnimationStates.length != mStates.length || !sameFavoriteChannels) {
            mAnimationStates = new BubbleAnimationState[mStates.length];
            for (int i = 0; i < mAnimationStates.length; ++i) {
                mAnimationStates[i] = new BubbleAnimationState();
            }
        }
    }

    /**
     * Rebuilds the widget with the given id. One RemoteViews item is built for landscape and one for portrait, each sized
     * from the appWidget{Max,Min}{Height,Width} options and the stored cell sizes.
     * @param appWidgetManager Manager used to display the rebuilt views.
     * @param appWidgetId Unique ID of the widget instance to update, as multiple instances can exist at the same time.
     */
    void updateAppWidget(AppWidgetManager appWidgetManager, int appWidgetId)
    {
        // Get app widget options for min/max sizes
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

        // Calculate the number of columns/rows
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // Store the cell sizes once and reuse them on later updates
        SharedPreferences sharedPreferences = FHAppWidgetService.getWidgetSharedPreferences(mContext);
        int cellWidthLandscape, cellHeightLandscape, cellWidthPortrait, cellHeightPortrait;
        // Cell sizes are worked out once from the first options seen and then reused. The keys do
        // not include appWidgetId, so every widget instance shares the first stored values.
        // Landscape is wide and short, so it pairs maxWidth with minHeight, and portrait pairs
        // minWidth with maxHeight. For example, maxWidth 330 gives cellWidthLandscape 110.
        if (!sharedPreferences.contains("widgetCellWidthLandscape")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            cellWidthLandscape = maxWidth / 3;
            cellHeightLandscape = minHeight / 3;
            cellWidthPortrait = minWidth / 3;
            cellHeightPortrait = maxHeight / 3;

            MyLog.d("setting up cellWidth (landscape/portrait): " + cellWidthLandscape + "/" + cellHeightLandscape +
                    " cellHeight: " + cellWidthPortrait + "/" + cellHeightPortrait);

            editor.putInt("widgetCellWidthLandscape", cellWidthLandscape);
            editor.putInt("widgetCellHeightLandscape", cellHeightLandscape);
            editor.putInt("widgetCellWidthPortrait", cellWidthPortrait);
            editor.putInt("widgetCellHeightPortrait", cellHeightPortrait);
            editor.apply();
        } else {
            cellWidthLandscape = sharedPreferences.getInt("widgetCellWidthLandscape", 0);
            cellHeightLandscape = sharedPreferences.getInt("widgetCellHeightLandscape", 0);
            cellWidthPortrait = sharedPreferences.getInt("widgetCellWidthPortrait", 0);
            cellHeightPortrait = sharedPreferences.getInt("widgetCellHeightPortrait", 0);

            MyLog.d("using cellWidth (landscape/portrait): " + cellWidthLandscape + "/" + cellHeightLandscape +
                    " cellHeight: " + cellWidthPortrait + "/" + cellHeightPortrait);
        }

        // Construct RemoteViews items and update the widget
        RemoteViews landscapeViews = makeRemoteViewsForLandscapeOrPortrait(maxWidth, minHeight, cellWidthLandscape, cellHeightLandscape);
        RemoteViews portraitViews = makeRemoteViewsForLandscapeOrPortrait(minWidth, maxHeight, cellWidthPortrait, cellHeightPortrait);

        // The two-view RemoteViews constructor lets the launcher pick the landscape or the
        // portrait layout from the current orientation.
        appWidgetManager.updateAppWidget(appWidgetId, new RemoteViews(landscapeViews, portraitViews));
    }
    /**
     * Constructs a simpler RemoteViews item that only displays the disconnect overlay with a connect button leading to
     * {@link #makeConnectIntent(Context) AppWidgetUpdater.makeConnectIntent}.
     * @param context Context needed to access the resources and construct the Intent for the button.
     * @param appWidgetManager Manager needed to access the updateAppWidget method.
     * @param appWidgetId Identifier of the widget, needed for appWidgetManager to know where to update the view.
     */
    static void updateAppWidgetWithoutServiceStartupInManualDisconnectState(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        // Display view with connect button, using only the app's string resources
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.calritec_appwidget);

        // This hides and disables the controls and the loading overlay, so only the disconnect
        // overlay and its button remain.
        views.setBoolean(R.id.mainContentLayout, "setEnabled", false);
        views.setViewVisibility(R.id.mainContentLayout, View.INVISIBLE);
        views.setViewVisibility(R.id.loadingOverlay, View.INVISIBLE);
        views.setTextViewCompoundDrawables(R.id.errorText, R.drawable.img_13_003_info, 0, 0, 0);
        views.setViewVisibility(R.id.errorOverlay, View.VISIBLE);
        views.setTextViewText(R.id.errorText, context.getString(R.string.WidgetIsDisconnected));
        views.setTextViewText(R.id.connectButton, context.getString(R.string.WidgetIsDisconnectedConnectButton));
        views.setOnClickPendingIntent(R.id.connectButton, makeConnectIntent(context));
        views.setViewVisibility(R.id.connectButton, View.VISIBLE);
        // A single view replaces both orientation layouts of this widget instance.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Constructs a RemoteViews item to display in the given height and width. This method calculates the number of rows
     * and columns (i.e. the number of displayable ControlFrames) from the given cell sizes.
     * <br/>
     * If our C++ library has not initialized yet, only the initializing overlay is displayed.&nbsp;If there are any favorites,
     * then the mainContentLayout is filled with the controls views.
     * @param width Width of the RemoteViews item to be constructed.
     * @param height Height of the RemoteViews item to be constructed.
     * @param cellWidth Width of a single cell.
     * @param cellHeight Height of a single cell.
     * @return The constructed RemoteViews item.
     */
    private RemoteViews makeRemoteViewsForLandscapeOrPortrait(int width, int height, int cellWidth, int cellHeight)
    {
        MyLog.d("makeRemoteViewsForLandscapeOrPortrait(" + width + "," + height + "," + cellWidth + "," + cellHeight + ")");
        // The layout may already contain children in mainContentLayout, so they are cleared before
        // the controls or overlays are added.
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.calritec_appwidget);
        remoteViews.removeAllViews(R.id.mainContentLayout);

        // Get sizes from the dimension resources in dp
        int controlFrameHeightDP = (int) (mContext.getResources().getDimension(R.dimen.appwidget_controlframe_height) / mContext.getResources().getDisplayMetrics().density);
        int controlFrameWidthDP = (int) (mContext.getResources().getDimension(R.dimen.appwidget_controlframe_width) / mContext.getResources().getDisplayMetrics().density);
        int headerWithMarginsHeightDP = (int) (mContext.getResources().getDimension(R.dimen.appwidget_header_height_with_margins) / mContext.getResources().getDisplayMetrics().density);
        int topBottomMargin = (int) (mContext.getResources().getDimension(R.dimen.appwidget_controlframe_topbottom_half_margin) * 2.0f / mContext.getResources().getDisplayMetrics().density);
        int leftRightMargin = (int) (mContext.getResources().getDimension(R.dimen.appwidget_controlframe_leftright_half_margin) * 2.0f / mContext.getResources().getDisplayMetrics().density);

        int displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        float displayDPWidth = displayWidth / mContext.getResources().getDisplayMetrics().density;
        int displayHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        float displayDPHeight = displayHeight / mContext.getResources().getDisplayMetrics().density;
        MyLog.d("displayWidth: " + displayWidth + "px -> " + displayDPWidth + "dp; displayHeight: " + displayHeight + "px" + " -> " + displayDPHeight + "dp");
        // Subtracting one from the cell size lets a widget that is a few dp short of a full
        // multiple still get the full count: a height of 327 with cellHeight 110 gives 327/109 = 3
        // rows, where 327/110 would give only 2.
        int rows = (height)/(cellHeight - 1);
        int cols = (width)/(cellWidth - 1);
        MyLog.d("Have controlFrameWidthDP=" + controlFrameWidthDP + ", controlFrameHeightDP=" + controlFrameHeightDP + ", width=" + width + ", height=" + height + ", headerWithMarginsHeightDP=" + headerWithMarginsHeightDP + ", topBottomMargin=" + topBottomMargin + ", leftRightMargin=" + leftRightMargin + ", cellWidth=" + cellWidth + ", cellHeight=" + cellHeight);
        MyLog.d(" -> calculating " + rows + " rows and " + cols + " columns for " + mStates.length + " ControlStates in appwidget");

        /*
         * If not initialized, only display the initializing message until the C++ library finishes loading all data.
         */
        if (mDisplayState.equals(DisplayState.NotInitialized)) {
            MyLog.d("Still initializing");
            remoteViews.setViewVisibility(R.id.loadingOverlay, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.errorOverlay, View.INVISIBLE);
            RemoteViews initializingRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_initializing);
            initializingRemoteViews.setTextViewText(R.id.initializingText, CalritecJNI.langStringByName("WidgetInitializing"));
            remoteViews.addView(R.id.mainContentLayout, initializingRemoteViews);
            remoteViews.setViewVisibility(R.id.mainContentLayout, View.VISIBLE);

            return remoteViews;
        } else {
            remoteViews.setViewVisibility(R.id.mainContentLayout, View.VISIBLE);
        }

        // Populate main view with buttons if there are any. Otherwise display NoFavoritesOverlay
        if (mStates.length > 0) {
            // Clicks on controls are turned off for ConnectionError, GenericError and
            // ManualDisconnect.
            boolean ctrlFramesEnabled = (mDisplayState == DisplayState.Normal || mDisplayState == DisplayState.NoSysAPSelectedError || mDisplayState == DisplayState.NotInitialized);
            updateViewWithControls(rows, cols, remoteViews, ctrlFramesEnabled);
        } else {
            // Display no favorites overlay message
            RemoteViews noFavoritesRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_no_favorites);
            noFavoritesRemoteViews.setTextViewText(R.id.noFavoritesText, CalritecJNI.langStringByName("WidgetNoFavourites"));
            // On tablets, a click opens MainActivity with the no-favorites param, while on other
            // devices it triggers a reconnect broadcast.
            if (mIsTablet) {
                noFavoritesRemoteViews.setOnClickPendingIntent(R.id.noFavoritesText, makeLaunchIntent(APPINTENT_LAUNCH_FROM_NOFAVORITES_ANDROID_TABLET));
            } else {
                noFavoritesRemoteViews.setOnClickPendingIntent(R.id.noFavoritesText, makeReconnectIntent());
            }
            remoteViews.addView(R.id.mainContentLayout, noFavoritesRemoteViews);
        }

        boolean mainContentLayoutEnabled = true, mainContentLayoutVisible = true;
        // The connecting overlay takes precedence over every display state, including errors and
        // ManualDisconnect. The controls stay visible but cannot be clicked.
        if (mShowIsConnecting) {
            // Display loading spinner overlay and disable clicking on mainContentLayout
            remoteViews.setTextViewText(R.id.connectingText, CalritecJNI.langStringByName("WidgetConnecting"));
            remoteViews.setViewVisibility(R.id.loadingOverlay, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.errorOverlay, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.connectButton, View.GONE);
            remoteViews.setOnClickPendingIntent(R.id.connectingText, makeReconnectIntent());
            mainContentLayoutEnabled = false;
        } else {
            // Hide the loading overlay and display the desired error overlay
            remoteViews.setViewVisibility(R.id.loadingOverlay, View.INVISIBLE);
            switch (mDisplayState) {
                case ManualDisconnect:
                    MyLog.d("Displaying state ManualDisconnect");
                    remoteViews.setTextViewCompoundDrawables(R.id.errorText, R.drawable.img_13_003_info, 0, 0, 0);
                    remoteViews.setViewVisibility(R.id.errorOverlay, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.errorText, CalritecJNI.langStringByName("WidgetIsDisconnected"));
                    remoteViews.setTextViewText(R.id.connectButton, CalritecJNI.langStringByName("WidgetIsDisconnectedConnectButton"));
                    remoteViews.setOnClickPendingIntent(R.id.connectButton, makeConnectIntent(mContext));
                    remoteViews.setViewVisibility(R.id.connectButton, View.VISIBLE);
                    mainContentLayoutEnabled = false;
                    break;

                case NotInitialized:
                case Normal:
                    // Remove error overlay
                    remoteViews.setViewVisibility(R.id.connectButton, View.GONE);
                    remoteViews.setBoolean(R.id.mainContentLayout, "setEnabled", true);
                    remoteViews.setViewVisibility(R.id.errorOverlay, View.INVISIBLE);
                    break;

                case NoSysAPSelectedError:
                case GenericError:
                case ConnectionError:
                    /*
                     * If we do not have a known message, fall back to a default message. All error states use the warning icon.
                     */
                    remoteViews.setTextViewCompoundDrawables(R.id.errorText, R.drawable.img_13_002_warning, 0, 0, 0);
                    // An empty message means none was supplied, and the localized fallback is
                    // shown instead.
                    String errorMessage = mErrorMessage.isEmpty() ? CalritecJNI.langStringByName("WidgetErrorUnknown") : mErrorMessage;

                    // Disable clicking on bubbles in error state but adjust appWidgetTopLayout onclicks to trigger Intents
                    remoteViews.setViewVisibility(R.id.connectButton, View.GONE);
                    remoteViews.setViewVisibility(R.id.errorOverlay, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.errorText, errorMessage);
                    // showNoSysAPSelectedError always sets mErrorAppIntentParam, so this branch
                    // needs no null check.
                    if (mDisplayState.equals(DisplayState.NoSysAPSelectedError)) {
                        MyLog.d("NoSysAPSelectedError");
                        remoteViews.setOnClickPendingIntent(R.id.appwidgetTopLayout, makeLaunchIntent(mErrorAppIntentParam));
                        mainContentLayoutEnabled = false;
                    } else if (mErrorAppIntentParam != null && !mErrorAppIntentParam.isEmpty()) {
                        remoteViews.setOnClickPendingIntent(R.id.appwidgetTopLayout, makeLaunchIntent(mErrorAppIntentParam));
                    } else {
                        // Let a click trigger a reconnect
                        remoteViews.setOnClickPendingIntent(R.id.appwidgetTopLayout, makeReconnectIntent());
                    }

                    // Keep the controls visible behind the overlay unless there are none or no SysAP is selected
                    mainContentLayoutVisible = mStates.length != 0 && mainContentLayoutEnabled;
                    mainContentLayoutEnabled = false;
                    break;
            }
        }
        // These run after the switch so they override the setBoolean done in the Normal case, and
        // they apply the flags chosen for connecting, disconnect and error states.
        remoteViews.setBoolean(R.id.mainContentLayout, "setEnabled", mainContentLayoutEnabled);
        remoteViews.setViewVisibility(R.id.mainContentLayout, mainContentLayoutVisible ? View.VISIBLE : View.INVISIBLE);

        return remoteViews;
    }

    /**
     * Fills the given RemoteViews object with all controls that have an existing ControlState, properly enables/disables them,
     * adjusts their colors and icons and adds child overlay icons that they might have according to the given ControlState.
     *
     * @param rows Amount of possible rows to display ControlFrames.
     * @param cols Amount of possible columns to display ControlFrames.
     * @param remoteViews Base RemoteViews to add ControlFrames to, as updateViewWithControls does not return or construct a new item.
     * @param ctrlFramesEnabled Whether clicks on enabled controls are handled.
     */
    private void updateViewWithControls(int rows, int cols, RemoteViews remoteViews, boolean ctrlFramesEnabled)
    {
        Intent bubbleClickedIntent;
        int index = 0;

        for (int r = 0; r < rows; ++r) {
            RemoteViews rowView = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_row);
            for (int c = 0; c < cols; ++c) {
                RemoteViews controlFrameContainer = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_cf_container);
                rowView.addView(R.id.rowLayout, controlFrameContainer);
                // Cells past the last state get an empty container so the row keeps its spacing.
                // States beyond rows * cols are not displayed.
                if (index < mStates.length) {
                    ControlState state = mStates[index];
                    BubbleAnimationState ctrlAnimationState = mAnimationStates[index];
                    ++index;
                    // index has already advanced, so the bad state still takes up its grid cell,
                    // which stays an empty container.
                    if (state.mChannelSerial == null) {
                        MyLog.e("Invalid null channel serial for state " + (index-1));
                        continue;
                    }
                    // Set clickHandler per control in this row. Channel serial is used to get the ControlState out of the states array on click again.
                    RemoteViews localViews = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_cf_button);
                    bubbleClickedIntent = new Intent(mContext, CalritecAppWidget.class);
                    bubbleClickedIntent.setAction(CalritecAppWidget.INTENT_ACTION_BUBBLE_CLICKED);
                    bubbleClickedIntent.putExtra("channelSerial", state.mChannelSerial);
                    // Both the display state and the control must allow clicks. A disabled control
                    // gets no click intent at all.
                    if (ctrlFramesEnabled && state.mIsEnabled) {
                        localViews.setOnClickPendingIntent(R.id.button, PendingIntent.getBroadcast(mContext, mRequestCodeCounter, bubbleClickedIntent, 0));
                    }
                    // The counter advances even when no PendingIntent was created. Only uniqueness
                    // matters, not consecutive values.
                    ++mRequestCodeCounter;

                    // Display control and favorite name. Disabled controls are drawn at 15% alpha.
                    localViews.setTextViewText(R.id.textView, state.mDisplayName);
                    float alphaFactor;
                    if (state.mIsEnabled) {
                        alphaFactor = 1.0f;
                    } else {
                        alphaFactor = 0.15f;
                    }
                    // The shift keeps the top byte of the ARGB color, and the mask drops the sign
                    // extension of a negative int. For example, an icon alpha of 255 on a disabled
                    // control gives round(255 * 0.15) = 38.
                    int iconAlpha = Math.round(((state.mIconColor >> 24) & 0xFF) * alphaFactor);
                    // This is 255 for enabled controls and 38 for disabled ones.
                    int bubbleAlpha = Math.round(alphaFactor * 255.0f);

                    // Display proper icon using resource
                    if (state.mIconName != null) {
                        // getIdentifier returns 0 when no drawable of that name exists in this
                        // package.
                        int resId = mContext.getResources().getIdentifier(state.mIconName, "drawable", mContext.getPackageName());
                        if (resId != 0) {
                            localViews.setImageViewResource(R.id.icon, resId);
                            localViews.setInt(R.id.icon, "setColorFilter", state.mIconColor);
                            localViews.setInt(R.id.icon, "setImageAlpha", iconAlpha);
                        } else {
                            MyLog.w("Did not find resource with name " + state.mIconName);
                            localViews.setInt(R.id.icon, "setImageAlpha", 0); /* Hide the icon rather than show a wrong one. */
                        }
                    } else {
                        // Without an icon name, the layout's default image keeps showing, with the
                        // computed alpha applied.
                        localViews.setInt(R.id.icon, "setImageAlpha", iconAlpha);
                    }
                    localViews.setInt(R.id.bubble, "setImageAlpha", bubbleAlpha);
                    // This is overwritten further down when an overlay is shown, so a visible
                    // overlay uses its own color alpha and is not dimmed by alphaFactor.
                    localViews.setInt(R.id.overlayIcon, "setImageAlpha", bubbleAlpha);

                    // Display OverlayIcon if we have a resource for it, or clear it from previous controls
                    int overlayAlpha = (state.mOverlayColor >> 24) & 0xFF;
                    if (state.mOverlayName != null && !state.mOverlayName.isEmpty() && overlayAlpha > 0) {
                        int resId = mContext.getResources().getIdentifier(state.mOverlayName, "drawable", mContext.getPackageName());
                        if (resId != 0) {
                            localViews.setViewVisibility(R.id.overlayIcon, View.VISIBLE);
                            localViews.setImageViewResource(R.id.overlayIcon, resId);
                            localViews.setInt(R.id.overlayIcon, "setColorFilter", state.mOverlayColor);
                            localViews.setInt(R.id.overlayIcon, "setImageAlpha", overlayAlpha);
                        } else {
                            localViews.setViewVisibility(R.id.overlayIcon, View.INVISIBLE);
                            MyLog.w("Did not find resource with name " + state.mOverlayName);
                        }
                    } else {
                        localViews.setViewVisibility(R.id.overlayIcon, View.INVISIBLE);
                    }

                    // Stateless controls use the single-run spinner, all others the infinite one
                    if (state.mIsStateless) {
                        localViews.setViewVisibility(R.id.spinnerInfinite, View.INVISIBLE);
                        localViews.setViewVisibility(R.id.spinnerSingle, ctrlAnimationState.mIsSending ? View.VISIBLE : View.INVISIBLE);
                    } else {
                        localViews.setViewVisibility(R.id.spinnerInfinite, ctrlAnimationState.mIsSending ? View.VISIBLE : View.INVISIBLE);
                        localViews.setViewVisibility(R.id.spinnerSingle, View.INVISIBLE);
                    }

                    // Each redraw while sending advances the visible spinner to its next child.
                    if (ctrlAnimationState.mIsSending) {
                        MyLog.d("have mIsSending state, starting animation");
                        if (state.mIsStateless)
                            localViews.showNext(R.id.spinnerSingle);
                        else
                            localViews.showNext(R.id.spinnerInfinite);
                    }

                    // Only enabled controls glow
                    if (state.mIsEnabled) {
                        // For example, a glow value of 0.5 gives round(127.5) = 128.
                        localViews.setInt(R.id.bubbleGlow, "setImageAlpha", Math.round(state.mGlowValue * 1.0f * 255));
                    } else {
                        // Multiplying by zero makes the glow of a disabled control always
                        // invisible.
                        localViews.setInt(R.id.bubbleGlow, "setImageAlpha", Math.round(state.mGlowValue * 0.0f * 255));
                    }

                    controlFrameContainer.addView(R.id.cfContainer, localViews);
                }
            }
            // A row is added even when all its cells are empty, so the grid keeps its height.
            remoteViews.addView(R.id.mainContentLayout, rowView);
        }
    }

    /**
     * Makes a PendingIntent to launch the MainActivity in a new task. The appIntentParam will be sent along to the
     * MainActivity as extra "appParam".
     *
     * @param appIntentParam String-representation of the intended parameter that will be sent to MainActivity when clicking
     *                       the widget. Will usually be one of the APPINTENT_LAUNCH_* constants.
     * @return PendingIntent that can be clicked to start the main activity.
     */
    private PendingIntent makeLaunchIntent(String appIntentParam)
    {
        Intent launchIntent = new Intent(mContext, MainActivity.class);
        launchIntent.putExtra("appParam", appIntentParam);
        // This flag is required to start an activity from a context that is not an Activity, as
        // with a widget click.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A unique request code keeps the system from reusing an earlier PendingIntent with stale
        // extras.
        PendingIntent appIntent = PendingIntent.getActivity(mContext, mRequestCodeCounter, launchIntent, 0);
        ++mRequestCodeCounter;
        return appIntent;
    }

    /**
     * Makes a PendingIntent that sends the "reconnect" action to CalritecAppWidget, which performs all necessary steps.
     * @return PendingIntent that can be clicked to trigger a reconnect.
     */
    private PendingIntent makeReconnectIntent()
    {
        MyLog.i("reconnect intent called");
        Intent reconnectIntent = new Intent(mContext, CalritecAppWidget.class);
        reconnectIntent.setAction(CalritecAppWidget.INTENT_ACTION_RECONNECT);

        // A unique request code is used here as well, for the same reason.
        PendingIntent reconnectPendingIntent = PendingIntent.getBroadcast(mContext, mRequestCodeCounter, reconnectIntent, 0);
        ++mRequestCodeCounter;
        return reconnectPendingIntent;
    }

    /**
     * Constructs the action that can be sent as onClick event to e.g. a RemoteViews item to start
     * {@link FHAppWidgetService} with action connect.
     * @param context Context needed to create the Intent to lookup FHAppWidgetService and start it.
     * @return PendingIntent that will be fired on click of a connect button.
     */
    private static PendingIntent makeConnectIntent(Context context)
    {
        MyLog.i("connect intent called");
        Intent connectIntent = new Intent(context, FHAppWidgetService.class);
        connectIntent.setAction(FHAppWidgetService.INTENT_ACTION_CONNECT);

        // Start as foreground service on Oreo and later, as plain service on any older version
        PendingIntent connectServicePendingIntent;
        // From API 26, a service started from the background must be started as a foreground
        // service. The service then has to call startForeground.
        if(Build.VERSION.SDK_INT >= 26) {
            // This shares the static counter with the instance methods, so request codes stay
            // unique across all intents.
            connectServicePendingIntent = PendingIntent.getForegroundService(context, mRequestCodeCounter, connectIntent, 0);
        } else {
            connectServicePendingIntent = PendingIntent.getService(context, mRequestCodeCounter, connectIntent, 0);
        }
        ++mRequestCodeCounter;
        return connectServicePendingIntent;
    }

    /**
     * Method that enables or disables drawing the loading spinner when {@link #updateAppWidget(AppWidgetManager, int)} is called.
     * @param isConnecting boolean whether we should start displaying "is connecting" information.
     * @return Whether the value changed. If false, we do not need to redraw.
     */
    boolean setShowIsConnecting(boolean isConnecting)
    {
        if (mShowIsConnecting == isConnecting) {
            return false;
        }
        // Callers use the return value to skip a redraw when nothing changed.
        mShowIsConnecting = isConnecting;

        return true;
    }

    /**
     * Shows the connection error state when we have a known error message. The error message is displayed and marks our DisplayState.
     * @param errorMessage String representation of the error message to be displayed on the next redraw.
     * @param appIntentParam String-representation of the intended parameter that will be sent to MainActivity when clicking
     *                       the widget. This parameter will be sent along in an intent to MainActivity: ``appParam``. Will
     *                       usually be one of the APPINTENT_LAUNCH_* constants.
     */
    void showConnectionError(String errorMessage, String appIntentParam)
    {
        MyLog.d("showConnectionError: " + errorMessage);
        mErrorMessage = errorMessage;
        mDisplayState = DisplayState.ConnectionError;
        mErrorAppIntentParam = appIntentParam;
    }

    /**
     * Shows the generic error state when we have a known error message. The error message is displayed and marks our DisplayState.
     * @param errorMessage String representation of the error message to be displayed on the next redraw.
     * @param appIntentParam String-representation of the intended parameter that will be sent to MainActivity when clicking
     *                       the widget. This parameter will be sent along in an intent to MainActivity: ``appParam``. Will
     *                       usually be one of the APPINTENT_LAUNCH_* constants.
     */
    void showGenericError(String errorMessage, String appIntentParam)
    {
        MyLog.d("showGenericError: " + errorMessage);
        mErrorMessage = errorMessage;
        mDisplayState = DisplayState.GenericError;
        mErrorAppIntentParam = appIntentParam;
    }

    /**
     * Shows the NoSysAPSelectedError overlay. A click on the widget then opens the SysAP selection in the MainActivity.
     *
     * @param errorMessage String representation of the error message to be displayed on the next redraw.
     */
    void showNoSysAPSelectedError(String errorMessage)
    {
        MyLog.d("showNoSysAPSelectedError: " + errorMessage);
        mErrorMessage = errorMessage;
        mDisplayState = DisplayState.NoSysAPSelectedError;
        mErrorAppIntentParam = APPINTENT_LAUNCH_SYSAP_SELECTION;
    }

    /**
     * Shows the manual disconnect state and clears out the last set error message and intent param.
     */
    void showManualDisconnect()
    {
        MyLog.d("showManualDisconnect");
        mDisplayState = DisplayState.ManualDisconnect;
        mErrorMessage = "";
        // ManualDisconnect never reads this param, because its click goes to the connect button.
        mErrorAppIntentParam = "";
        // Connecting would otherwise take precedence and hide the disconnect overlay with its
        // connect button.
        setShowIsConnecting(false);
    }

    /**
     * Enables or disables drawing the "sending" animation of a ControlFrame displaying the given channelSerial. The value will
     * be set on the next redraw.
     * @param channelSerial String representation of the serial used to find the related {@link ControlState}.
     * @param isSending boolean whether we should start sending animation next time we'll re-draw
     * @return Whether the control is stateless, i.e. whether the animation should be reset after a timeout. For other controls
     * the animation is stopped in {@link #updateBubbleStates(ControlState[]) updateBubbleStates} once an update arrives.
     * Returns false if no control with this serial exists.
     */
    boolean setSendingData(String channelSerial, boolean isSending)
    {
        for (int stateIdx = 0; stateIdx < mStates.length; ++stateIdx) {
            if (Objects.equals(mStates[stateIdx].mChannelSerial, channelSerial)) {
                // The frame is reset only when sending starts. Repeated calls while already
                // sending keep the frame but refresh the timestamp.
                if (!mAnimationStates[stateIdx].mIsSending) {
                    // On a new start of our animation, reset our button images animations.
                    mAnimationStates[stateIdx].mSendingFrame = 0;
                }
                mAnimationStates[stateIdx].mIsSending = isSending;
                // uptimeMillis does not advance during deep sleep, so timeouts count only awake
                // time. The timestamp is also refreshed when isSending is false.
                mAnimationStates[stateIdx].mIsSendingTimestamp = SystemClock.uptimeMillis();
                // Callers use this flag to decide whether a timeout has to reset the animation.
                return mStates[stateIdx].mIsStateless;
            }
        }

        return false;
    }

    /**
     * Disables the "isSending" state of the given control once sendingTimeoutMillis have passed since it was set. See
     * {@link #setSendingData(String, boolean)}.
     * @param channelSerial Channel serial String to associate in {@link #mAnimationStates}.
     * @param sendingTimeoutMillis long timeout in milliseconds after which "isSending" should be reset.
     * @return false if the control is still sending and the timeout has not been reached yet, true otherwise.
     */
    boolean resetSendingDataAfterTimeout(String channelSerial, long sendingTimeoutMillis)
    {
        for (int stateIdx = 0; stateIdx < mStates.length; ++stateIdx) {
            if (Objects.equals(mStates[stateIdx].mChannelSerial, channelSerial)) {
                if (mAnimationStates[stateIdx].mIsSending) {
                    // Only reset isSending if the timeout has been reached
                    if (mAnimationStates[stateIdx].mIsSendingTimestamp + sendingTimeoutMillis <= SystemClock.uptimeMillis()) {
                        MyLog.d("Stateless animation timeout reached for " + channelSerial + ", resetting isSending flag.");
                        mAnimationStates[stateIdx].mIsSending = false;

                        return true;
                    }

                    return false;
                }
                // Only the first control with this serial is checked. A serial that is not
                // sending, or is unknown, returns true.
                break;
            }
        }

        return true;
    }

    /**
     * Sets the "isSending" state of all controls and clears their sending timestamps.
     * @param sendingState boolean whether all controls are currently being sent or not.
     */
    void setSendingDataAllSerials(boolean sendingState)
    {
        for (BubbleAnimationState currentAnimationState : mAnimationStates) {
            currentAnimationState.mIsSending = sendingState;
            // A zero timestamp makes resetSendingDataAfterTimeout reset the flag as soon as uptime
            // reaches the timeout itself.
            currentAnimationState.mIsSendingTimestamp = 0;
        }
    }

    /**
     * To determine if the library has sent any updates yet.
     * @return whether we are in a usable state thus would display controls or an error message.
     */
    public boolean isInitialized()
    {
        // The first updateBubbleStates or show call leaves NotInitialized, and nothing here sets
        // it back.
        return !mDisplayState.equals(DisplayState.NotInitialized);
    }

    /**
     * Sending animation state of a single control.
     */
    private static class BubbleAnimationState
    {
        boolean mIsSending = false;
        long mIsSendingTimestamp = 0;
        int mSendingFrame = 0;
    }
}

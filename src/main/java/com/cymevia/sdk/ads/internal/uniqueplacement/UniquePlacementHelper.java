/*
 * Forwards ad events from the default EventBus to the listeners of one placement, identified by a
 * generated unique id. The constructor creates the id and subscribes the helper. Each message
 * whose additional param equals that id first reaches the internal listener, for close only. It
 * then goes to every external interstitial listener and last to every rewarded listener. destroy
 * unsubscribes and drops all listeners, after which no more events arrive.
 */
package com.cymevia.sdk.ads.internal.uniqueplacement;

import android.text.TextUtils;

import com.cymevia.general.EventMessage;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.ads.fullscreen.FullScreenAdManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * UniquePlacementHelper
 *
 * Помощник для проброса ивентов в уникальные размещения
 */

public class UniquePlacementHelper {
    /**
     * Filled by setExternalInterstitialListener, which skips null and already present listeners,
     * so each listener is called once per event in the order it was added.
     */
    private final List<FullScreenAdManager.IOnInterstitialEventListener> interstitialListeners = new ArrayList<>();
    private final List<FullScreenAdManager.IOnInterstitialRewardedEventListener> rewardedListeners = new ArrayList<>();
    /**
     * Created once in the constructor. Its id is what incoming events must carry in their
     * additional param to be handled.
     */
    private UniquePlacementId mUniquePlacementId;
    private UniqueInterstitialListener mUniqueInterstitialListener;

    public UniquePlacementHelper() {
        mUniquePlacementId = new UniquePlacementId();
        // The guard stops the same instance being registered twice with EventBus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Вызыватся для уничтожения хелпера
     * <p>
     * Destroy and release all resources.
     */
    public void destroy() {
        // Nothing here registers the helper again, so after destroy this instance stays deaf to
        // events.
        EventBus.getDefault().unregister(this);
        rewardedListeners.clear();
        interstitialListeners.clear();
        mUniqueInterstitialListener = null;
    }

    /**
     * Получить уникальный ИД
     *
     * @return string value
     */
    public String getUniqueId() {
        return mUniquePlacementId.getId();
    }

    /**
     * Обработчик событий
     * Handle events
     *
     * @param eventMessage event; only handled when its additional param matches the unique id
     */
    @Subscribe
    public void onHandleEvent(EventMessage eventMessage) {
        String unique = eventMessage.getAdditionalParam();
        // A null or empty param, or one naming another placement's id, drops the event without
        // calling any listener.
        if (!TextUtils.isEmpty(unique) && unique.equals(mUniquePlacementId.getId())) {
            if (null != mUniqueInterstitialListener) {
                // The internal listener is notified before the external ones and only for
                // INTERSTITIAL_AD_CLOSE. Other message types pass it by.
                switch (eventMessage.getMessageType()) {
                    case INTERSTITIAL_AD_CLOSE: {
                        //если закрылось объявление - уведомляем внутреннего слушателя
                        //if close event received then notify the internal listener
                        mUniqueInterstitialListener.onInterstitialClose();
                    }
                    break;
                }
            }
            for (FullScreenAdManager.IOnInterstitialEventListener listener : interstitialListeners) {
                switch (eventMessage.getMessageType()) {
                    case READY:
                        listener.onAdLoaded();
                        break;
                    case LOAD_FAILED:
                        listener.onFailedToLoad(eventMessage.getError());
                        break;
                    case NO_OFFERS:
                        // NO_OFFERS carries no error of its own, so a noOffer KPError is built and
                        // reported through onFailedToLoad, the same callback LOAD_FAILED uses.
                        listener.onFailedToLoad(new KPError(KPError.Type.noOffer));
                        break;
                    case ERROR_RECEIVED:
                        listener.onErrorReceived(eventMessage.getError());
                        break;
                    case ON_AD_SHOWN:
                        listener.onAdShown();
                        break;
                    case ON_AD_FAILED_TO_SHOW:
                        listener.onAdFailedToShow(eventMessage.getError());
                        break;
                    case ON_AD_IMPRESSION:
                        listener.onAdImpression();
                        break;
                    case CLOSED:
                        listener.onClosed();
                        break;
                }
            }
            // Rewarded listeners only react to REWARDED. Load, show and close callbacks reach them
            // only if they were also added as interstitial listeners.
            for (FullScreenAdManager.IOnInterstitialRewardedEventListener listener : rewardedListeners) {
                switch (eventMessage.getMessageType()) {
                    case REWARDED:
                        listener.onRewardReceived();
                        break;
                }
            }
        }

    }

    /**
     * Установить слушателя
     * <p>
     * Set external callback
     *
     * @param listener interface reference
     */
    public void setExternalInterstitialListener(FullScreenAdManager.IOnInterstitialEventListener listener) {
        if (null != listener && !interstitialListeners.contains(listener)) {
            interstitialListeners.add(listener);
        }
    }

    /**
     * Установить слушателя
     * <p>
     * Set external callback
     *
     * @param listener interface reference
     */
    public void setExternalRewardedListener(FullScreenAdManager.IOnInterstitialRewardedEventListener listener) {
        if (null != listener && !rewardedListeners.contains(listener)) {
            rewardedListeners.add(listener);
        }
    }

    /**
     * Set internal callback
     *
     * @param listener interface reference
     */
    public void setInternalInterstitialListener(UniqueInterstitialListener listener) {
        // Replaces any earlier internal listener. Passing null turns off the close notification.
        mUniqueInterstitialListener = listener;
    }
}

/*
 * Holds the free-trial promotion text in a map shared through static members: the static setters
 * write the entry and the injected instance reads it back through debugProperties.
 */
package com.bridato.syncdrive.android.model.datalayer.snc;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UserTextConfig {
    /**
     * Static, so text written by the static setters is seen by every instance; until
     * setFreeTrialText or resetFreeTrialText runs, the entry is absent and the stored value passed
     * on is null.
     */
    public static HashMap<String ,String> values = new HashMap<String ,String>();
    public static String promoOfferTextKey = "promo_offer_text";
    public static String defaultText= "Acme Vault\n" +
            "Store your Contacts, Messages, Photos and much more on Acme Vault and view them anytime, anywhere on any device.\n" +
            "\n" +
            "Your content can be easily restored if your phone is lost or damaged or if you get a new phone.\n" +
            "\n" +
            "New to Acme Vault?\n" +
            "Try it free for 30 days and then pay just $5 per month for 500 GB of storage space \u2013 plenty of room to keep all your content backed up safely.\n" +
            "\n" +
            "And don\u2019t worry \u2013 we\u2019ll remind you when your free trial period is ending.";

    @Inject
    DebugProperties debugProperties;

    public final String getFreeTrialText(){
        String value = values.get(promoOfferTextKey);
        // The debug lookup uses the key "freeTrialText", not promoOfferTextKey, with the stored
        // text passed as the second argument.
        return debugProperties.getString("freeTrialText", value);
    }

    public static void setFreeTrialText(String text){
        values.put(promoOfferTextKey, text);
    }

    public static void resetFreeTrialText(){
        // Overwrites any text from setFreeTrialText with the built-in defaultText.
        values.put(promoOfferTextKey, defaultText);
    }
}

/*
 * Stand-in for the InMobi Choice CMP SDK's callback (not served; an ad-consent service).
 */
package com.inmobi.choice;

import com.inmobi.choice.core.model.ACData;
import com.inmobi.choice.core.model.TCData;
import com.inmobi.choice.model.ChoiceError;
import com.inmobi.choice.model.NonIABData;
import com.inmobi.choice.model.PingReturn;

public interface ChoiceCmpCallback {
    void onCmpLoaded(PingReturn pingReturn);

    void onCmpUIShown(PingReturn pingReturn);

    void onIABVendorConsentGiven(TCData tcData);

    void onNonIABVendorConsentGiven(NonIABData nonIABData);

    void onCmpError(ChoiceError error);

    void onGoogleVendorConsentGiven(ACData acData);

    void onCCPAConsentGiven(String usPrivacyString);
}

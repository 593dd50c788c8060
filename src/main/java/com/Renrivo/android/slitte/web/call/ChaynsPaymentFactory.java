/*
 * Bridges web-page payment calls to Google Pay through the Play Services Wallet API. Both entry
 * points first check that Google Play services is available on the host activity. They then call
 * checkClient to get a PaymentsClient for the requested environment, so the client and its
 * environment are shared state reused across calls. Availability is answered straight from the
 * isReadyToPay task. A payment registers a PaymentData callback on the web view, builds a
 * card-payment request with gateway tokenization parameters, and hands the loadPaymentData task to
 * AutoResolveHelper, which delivers the outcome through the activity. The callback then turns the
 * returned token and shipping address into a response for the page.
 */
package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.payment.GooglePayAvailableCall.GooglePayAvailableResponse;
import com.Renrivo.android.chayns.calls.action.payment.GooglePayPaymentCall.GooglePayPaymentAddressResponse;
import com.Renrivo.android.chayns.calls.action.payment.GooglePayPaymentCall.GooglePayPaymentRequest;
import com.Renrivo.android.chayns.calls.action.payment.GooglePayPaymentCall.GooglePayPaymentResponse;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.PaymentFactory;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.CardRequirements;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodToken;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.renrivo.javaLogger.Log;
import com.renrivo.loggerInterface.LogData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChaynsPaymentFactory implements PaymentFactory {

    private static final String TAG = ChaynsPaymentFactory.class.getSimpleName();
    /**
     * Request code passed to AutoResolveHelper; the host activity receives the Google Pay result
     * in onActivityResult under this code, so it must not clash with the activity's other request
     * codes.
     */
    public static final int GOOGLE_PAYMENT_REQUEST_CODE = 31245;

    /**
     * Null until checkClient first runs, and replaced whenever a different environment is
     * requested.
     */
    private PaymentsClient mPaymentsClient;
    private IChaynsWebView mWebView;

    /**
     * Environment the current client was built for; the starting value is only ever compared
     * against, because a null client forces creation on the first call anyway.
     */
    private int payment_environment = WalletConstants.ENVIRONMENT_PRODUCTION;

    public ChaynsPaymentFactory(IChaynsWebView webView) {
        mWebView = webView;
    }

    @Override
    public void isGooglePayAvailable(int environment, Callback<GooglePayAvailableResponse> callback) {
        // Without working Play services the Wallet API cannot be used, so the page is told Google
        // Pay is unavailable and no client is created.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mWebView.getActivity())!= ConnectionResult.SUCCESS){
            callback.callback(new GooglePayAvailableResponse(false));
            return;
        }
        // Asks whether the user can pay with either a plain card or a tokenized card.
        IsReadyToPayRequest request = IsReadyToPayRequest.newBuilder()
                .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
                .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD)
                .build();
        // Must run before mPaymentsClient is used, since it creates the client or rebuilds it for
        // a changed environment.
        checkClient(environment);
        mPaymentsClient.isReadyToPay(request)
                .addOnCompleteListener(
                        task -> {
                            try {
                                // getResult rethrows a failed task's ApiException so the catch
                                // below reports false; a null Boolean is likewise treated as not
                                // ready.
                                Boolean result = task.getResult(ApiException.class);

                                if(result==null){
                                    result=false;
                                }

                                Log.v(TAG, "GooglePay available", new LogData().add("result",String.valueOf(result)));

                                if(callback!=null){
                                    callback.callback(new GooglePayAvailableResponse(result));
                                }

                            } catch (ApiException exception) {
                                // API failures are logged and reported to the page as unavailable
                                // rather than as an error.
                                exception.printStackTrace();
                                Log.e(TAG, exception, "Check GooglePay available failed", new LogData().add("isSuccessful", task.isSuccessful()).add("taskException", task.getException()));
                                if(callback!=null){
                                    callback.callback(new GooglePayAvailableResponse(false));
                                }
                            }
                        });
    }

    @Override
    public void requestGooglePayPayment(int environment, GooglePayPaymentRequest paymentrequest, Callback<GooglePayPaymentResponse> callback) {
        // Each failed precondition answers the page with a null response and returns before any
        // callback is registered or payment sheet shown.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mWebView.getActivity())!= ConnectionResult.SUCCESS){
            callback.callback(null);
            return;
        }

        if(paymentrequest.getAmount().intValue()==0){
            callback.callback(null);
            return;
        }

        // The publishable key feeds the gateway tokenization parameters, so a null or empty key
        // aborts here.
        if(paymentrequest.getPublishableKey()==null||paymentrequest.getPublishableKey().length()==0){
            callback.callback(null);
            return;
        }

        // Registered before loadPaymentData starts, so it is in place when the activity delivers
        // the PaymentData result.
        mWebView.setCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST, (IValueCallback<PaymentData>) data->{

            if(data==null){
                callback.callback(null);
                return;
            }

            UserAddress address = data.getShippingAddress();
            PaymentMethodToken token = data.getPaymentMethodToken();
            String tokenJson = null;
            // The token is optional; without it the response carries a null token object rather
            // than failing.
            if(token!=null){
                tokenJson = token.getToken();
            }

            JSONObject jsonObject = null;
            // A token string that is not valid JSON aborts with a null response instead of being
            // forwarded.
            try {
                jsonObject = tokenJson!=null ? new JSONObject(tokenJson) : null;

            } catch (JSONException e) {
                callback.callback(null);
                return;
            }

            GooglePayPaymentAddressResponse info = null;
            // The address is copied field by field only when a shipping address came back;
            // otherwise the response address stays null.
            if(address!=null){
                info = new GooglePayPaymentAddressResponse();
                info.setName(address.getName());
                info.setAddress1(address.getAddress1());
                info.setAddress2(address.getAddress2());
                info.setAddress3(address.getAddress3());
                info.setAddress4(address.getAddress4());
                info.setAddress5(address.getAddress5());
                info.setAdministrativeArea(address.getAdministrativeArea());
                info.setLocality(address.getLocality());
                info.setCountryCode(address.getCountryCode());
                info.setPostalCode(address.getPostalCode());
                info.setSortingCode(address.getSortingCode());
                info.setPhoneNumber(address.getPhoneNumber());
                info.setPostBox(address.isPostBox());
                info.setCompanyName(address.getCompanyName());
                info.setEmailAddress(address.getEmailAddress());
            }

            GooglePayPaymentResponse response = new GooglePayPaymentResponse();
            response.setGooglePayToken(jsonObject);
            response.setAddress(info);
            // createPaymentDataRequest always sets email as required, so the email is read without
            // a check.
            response.setEmail(data.getEmail());

            callback.callback(response);
        });

        PaymentDataRequest paymentDataRequest = createPaymentDataRequest(paymentrequest);
        if(paymentDataRequest == null){
            return;
        }
        // The client is built or rebuilt for this call's environment only after the payment
        // callback and request are ready.
        checkClient(environment);

        // resolveTask either completes with the result or shows the Google Pay UI on the activity;
        // both outcomes arrive in onActivityResult under GOOGLE_PAYMENT_REQUEST_CODE.
        AutoResolveHelper.resolveTask(mPaymentsClient.loadPaymentData(paymentDataRequest),
                mWebView.getActivity(), GOOGLE_PAYMENT_REQUEST_CODE);
    }

    /**
     * Translates the page's request into a Wallet PaymentDataRequest, filling in defaults for
     * missing optional fields.
     */
    private PaymentDataRequest createPaymentDataRequest(GooglePayPaymentRequest paymentrequest){
        // The amount is treated as hundredths of the currency unit, for example 1999 becomes
        // "19.99" and 500 becomes "5.0".
        String priceAsString = "" + paymentrequest.getAmount().intValue() / 100.0;
        // A missing or empty currency defaults to EUR.
        String currency = paymentrequest.getCurrency()!=null&&paymentrequest.getCurrency().length()>0? paymentrequest.getCurrency() : "EUR";

        // Null flags default to UI required and to no phone number or shipping address.
        boolean uiRequired = paymentrequest.getUiRequired()!=null? paymentrequest.getUiRequired().booleanValue() : true;
        boolean phoneRequired = paymentrequest.getPhoneRequired()!=null? paymentrequest.getPhoneRequired().booleanValue() : false;
        boolean addressRequired = paymentrequest.getShippingAddressRequired()!=null? paymentrequest.getShippingAddressRequired().booleanValue() : false;

        // Default networks, used when the page gives no usable list.
        List<Integer> cardNetworks = Arrays.asList(WalletConstants.CARD_NETWORK_AMEX,
                WalletConstants.CARD_NETWORK_DISCOVER,
                WalletConstants.CARD_NETWORK_VISA,
                WalletConstants.CARD_NETWORK_MASTERCARD);

        if(paymentrequest.getAllowedCards()!=null&&paymentrequest.getAllowedCards().size()>0){
            ArrayList<Integer> cards = new ArrayList<>();
            // only card network ids from 1 to 6 are accepted
            for(Integer i : paymentrequest.getAllowedCards()){
                // Out-of-range ids are skipped; if none survive, the default list is kept, so a
                // list like [9, 12] behaves as if no list were given.
                if(i<WalletConstants.CARD_NETWORK_AMEX||i>6){
                    continue;
                }
                cards.add(i);
            }
            if(cards.size()>0){
                cardNetworks = cards;
            }
        }

        PaymentDataRequest.Builder request =
                PaymentDataRequest.newBuilder()
                        .setTransactionInfo(
                                TransactionInfo.newBuilder()
                                        .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                                        .setTotalPrice(priceAsString)
                                        .setCurrencyCode(currency)
                                        .build())
                        .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
                        .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD)
                        .setEmailRequired(true)
                        .setUiRequired(uiRequired)
                        .setPhoneNumberRequired(phoneRequired)
                        .setShippingAddressRequired(addressRequired)
                        .setCardRequirements(
                                CardRequirements.newBuilder()
                                        .addAllowedCardNetworks(cardNetworks)
                                        .build());
        request.setPaymentMethodTokenizationParameters(createTokenizationParameters(paymentrequest.getPublishableKey()));


        return request.build();
    }

    /**
     * Gateway tokenization makes the returned PaymentMethodToken one produced for the named
     * gateway with the page's publishable key, which is why an empty key is rejected earlier.
     */
    private PaymentMethodTokenizationParameters createTokenizationParameters(String publishableKey) {
        return PaymentMethodTokenizationParameters.newBuilder()
                .setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
                .addParameter("gateway", "stripe")
                .addParameter("stripe:publishableKey", publishableKey)
                .addParameter("stripe:version", "5.1.0")
                .build();
    }

    private void checkClient(int environment){
        // Reuses the client while the environment is unchanged; for example two calls with the
        // test environment share one client, and a later production call replaces it.
        if(mPaymentsClient==null||payment_environment!=environment){
            payment_environment = environment;
            mPaymentsClient = Wallet.getPaymentsClient(mWebView.getActivity(),
                    new Wallet.WalletOptions.Builder().setEnvironment(payment_environment).build());
        }
    }
}

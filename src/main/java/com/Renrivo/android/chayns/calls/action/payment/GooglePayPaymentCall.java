package com.Renrivo.android.chayns.calls.action.payment;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import java.util.List;
import org.json.JSONObject;

/** Web call "requestGooglePayPayment": PaymentFactory.requestGooglePayPayment. */
public class GooglePayPaymentCall extends BaseChaynsCall {
    private int environment = 3;
    private GooglePayPaymentRequest request;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        GooglePayPaymentRequest requestValue = required(request, "request");
        paymentFactory(requestHandler).requestGooglePayPayment(environment, requestValue, answer());
    }

    public static class GooglePayPaymentRequest {
        private Number amount;
        private String currency;
        private String publishableKey;
        private Boolean uiRequired;
        private Boolean phoneRequired;
        private Boolean shippingAddressRequired;
        private List<Integer> allowedCards;

        public Number getAmount() {
            return amount;
        }

        public String getCurrency() {
            return currency;
        }

        public String getPublishableKey() {
            return publishableKey;
        }

        public Boolean getUiRequired() {
            return uiRequired;
        }

        public Boolean getPhoneRequired() {
            return phoneRequired;
        }

        public Boolean getShippingAddressRequired() {
            return shippingAddressRequired;
        }

        public List<Integer> getAllowedCards() {
            return allowedCards;
        }
    }

    public static class GooglePayPaymentResponse {
        private JSONObject googlePayToken;
        private GooglePayPaymentAddressResponse address;
        private String email;

        public void setGooglePayToken(JSONObject googlePayToken) {
            this.googlePayToken = googlePayToken;
        }

        public void setAddress(GooglePayPaymentAddressResponse address) {
            this.address = address;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }

    public static class GooglePayPaymentAddressResponse {
        private String name, address1, address2, address3, address4, address5, administrativeArea, locality, countryCode, postalCode,
            sortingCode, phoneNumber, companyName, emailAddress;
        private boolean postBox;

        public void setName(String name) { this.name = name; }
        public void setAddress1(String address1) { this.address1 = address1; }
        public void setAddress2(String address2) { this.address2 = address2; }
        public void setAddress3(String address3) { this.address3 = address3; }
        public void setAddress4(String address4) { this.address4 = address4; }
        public void setAddress5(String address5) { this.address5 = address5; }
        public void setAdministrativeArea(String administrativeArea) { this.administrativeArea = administrativeArea; }
        public void setLocality(String locality) { this.locality = locality; }
        public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
        public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
        public void setSortingCode(String sortingCode) { this.sortingCode = sortingCode; }
        public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
        public void setPostBox(boolean postBox) { this.postBox = postBox; }
        public void setCompanyName(String companyName) { this.companyName = companyName; }
        public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
    }
}

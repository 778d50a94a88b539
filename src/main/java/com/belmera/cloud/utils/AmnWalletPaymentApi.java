/*
 * Wraps the wallet HTTP API: requesting a charge, reading or rechecking a payment's status, and
 * reading the balance. Static parsers also vet payment IDs, return URLs and checkout URLs. Every
 * instance call goes through amnSend, which authenticates with the access token, sends JSON, and
 * turns non-2xx codes, non-JSON bodies or a false "success" flag into an IOException that carries
 * the server's message when one is present. The public methods then pull fields from the reply and
 * re-check them, converting JSONException into IOException so callers deal with one exception
 * type.
 */
package com.belmera.cloud.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public final class AmnWalletPaymentApi {
    /**
     * amnSend appends each endpoint path, which starts with a slash, and any query string to this
     * base by plain concatenation.
     */
    public final String amnBaseUrl;

    public AmnWalletPaymentApi() {
        this("https://service.example/api/amncloud/v1/wallet");
    }

    public AmnWalletPaymentApi(String amnBaseUrl) {
        this.amnBaseUrl = amnBaseUrl;
    }

    /**
     * Requests one wallet charge for a package ID or, when no package is given,
     * for a custom amount. The server owns package prices and validates it.
     */
    public AmnCharge amnRequestCharge(String amnAccessToken, long amnPackageId, long amnRequestedAmount)
            throws IOException {
        try {
            JSONObject amnRequestBody = new JSONObject().put("source", "ANDROID");
            // A positive package ID takes precedence, and the amount is then not sent. The amount
            // is used only when the package ID is zero or negative, and it must be between 1 and
            // Integer.MAX_VALUE. For example, (0, 5000) sends {"source":"ANDROID","amount":5000},
            // while (0, 0) throws before any request.
            if (amnPackageId > 0L) amnRequestBody.put("packageId", amnPackageId);
            else if (amnRequestedAmount > 0L && amnRequestedAmount <= Integer.MAX_VALUE) {
                amnRequestBody.put("amount", amnRequestedAmount);
            }
            else throw new IOException("مبلغ شارژ نامعتبر است .");
            // getJSONObject throws JSONException when "data" is missing, and the catch below turns
            // that into an IOException.
            JSONObject amnResponseData = amnSend("/charge/request", amnAccessToken,
                    amnRequestBody).getJSONObject("data");
            long amnPaymentId = amnResponseData.getLong("paymentId");
            String amnCheckoutUrl = amnResponseData.optString("checkoutUrl", "");
            // The returned ID must fit a positive int, and the checkout URL must pass
            // amnIsCheckoutUrl. A missing checkoutUrl becomes "" and fails that check.
            if (amnPaymentId <= 0L || amnPaymentId > Integer.MAX_VALUE
                    || !amnIsCheckoutUrl(amnCheckoutUrl)) {
                throw new IOException(
                        "نشانی شروع پرداخت از سرور دریافت نشد یا معتبر نیست . "
                                + "لطفا دوباره تلاش کنید .");
            }
            return new AmnCharge(amnPaymentId, amnCheckoutUrl);
        } catch (JSONException amnInvalidResponse) {
            throw new IOException("پاسخ درگاه پرداخت معتبر نیست .", amnInvalidResponse);
        }
    }

    public AmnStatus amnGetStatus(String amnAccessToken, long amnPaymentId) throws IOException {
        return amnReadStatus(amnAccessToken, amnPaymentId, false);
    }

    public AmnStatus amnRecheckStatus(String amnAccessToken, long amnPaymentId) throws IOException {
        return amnReadStatus(amnAccessToken, amnPaymentId, true);
    }

    /**
     * A recheck sends an empty JSON object, which makes amnSend use POST. A plain status read
     * passes null and uses GET on the same endpoint.
     */
    public final AmnStatus amnReadStatus(String amnAccessToken, long amnPaymentId,
            boolean amnShouldRecheck) throws IOException {
        if (amnPaymentId <= 0L) throw new IOException("شناسه پرداخت نامعتبر است .");
        try {
            JSONObject amnResponseData = amnSend(
                    "/charge/status?paymentId=" + amnPaymentId,
                    amnAccessToken,
                    amnShouldRecheck ? new JSONObject() : null).getJSONObject("data");
            String amnStatus = amnResponseData.getString("status");
            // The reply must echo the requested ID and carry one of the four known statuses.
            // Anything else, such as status "REFUNDED", is rejected rather than passed on.
            if (amnResponseData.getLong("paymentId") != amnPaymentId
                    || (!"SUCCESS".equals(amnStatus) && !"FAILED".equals(amnStatus)
                    && !"CANCELED".equals(amnStatus)
                    && !"PENDING".equals(amnStatus))) {
                throw new IOException("وضعیت پرداخت معتبر نیست .");
            }
            return new AmnStatus(amnPaymentId, amnStatus,
                    amnResponseData.getDouble("walletBalance"));
        } catch (JSONException amnInvalidResponse) {
            throw new IOException("پاسخ وضعیت پرداخت معتبر نیست .",
                    amnInvalidResponse);
        }
    }

    public double amnGetBalance(String amnAccessToken) throws IOException {
        try {
            // Unlike the other calls, the balance is read from the top level of the reply, not
            // from "data".
            return amnSend("/balance", amnAccessToken, null).getDouble("balance");
        } catch (JSONException amnInvalidResponse) {
            throw new IOException("پاسخ موجودی حساب معتبر نیست .",
                    amnInvalidResponse);
        }
    }

    /**
     * Returns 0 rather than throwing for any invalid input. The regex admits 1 to 10 digits with
     * no leading zero, so parsing cannot overflow a long. The int cap then rejects "2147483648"
     * while "2147483647" passes.
     */
    public static long amnReadPaymentId(String amnRawPaymentId) {
        if (amnRawPaymentId == null
                || !amnRawPaymentId.matches("[1-9][0-9]{0,9}")) return 0L;
        try {
            long amnValue = Long.parseLong(amnRawPaymentId);
            return amnValue <= Integer.MAX_VALUE ? amnValue : 0L;
        } catch (NumberFormatException amnIgnored) {
            return 0L;
        }
    }

    /**
     * Parses only a canonical return URL. A present paymentId must be
     * unique and valid; any mismatch makes the whole URL untrusted.
     * Returns 0 when no paymentId is present and null when the URL is rejected.
     */
    public static Long amnReadReturnPaymentId(String amnRawUrl) {
        if (amnRawUrl == null || amnRawUrl.length() > 2048) return null;
        try {
            URI amnUri = new URI(amnRawUrl);
            // Exactly two forms are accepted. One is the app scheme with authority "wallet" and
            // path "/return". The other is HTTPS on the fixed portal host at the default port,
            // with no user info and path "/payment/app-return". A fragment rejects either form.
            boolean amnWallet = "amncloud".equals(amnUri.getScheme())
                    && "wallet".equals(amnUri.getRawAuthority())
                    && "/return".equals(amnUri.getRawPath());
            boolean amnBazi = "https".equals(amnUri.getScheme())
                    && "portal.example".equals(amnUri.getHost())
                    && amnUri.getUserInfo() == null
                    && (amnUri.getPort() == -1 || amnUri.getPort() == 443)
                    && "/payment/app-return".equals(amnUri.getRawPath());
            if ((!amnWallet && !amnBazi) || amnUri.getFragment() != null) {
                return null;
            }
            String amnQuery = amnUri.getRawQuery();
            if (amnQuery == null || amnQuery.isEmpty()) return 0L;
            Long amnFoundPaymentId = null;
            // Pairs are split on the raw query and decoded only afterwards, so an encoded "&" or
            // "=" cannot forge a pair. Traces: "?paymentId=42&x=1" gives 42,
            // "?paymentId=42&paymentId=42" gives null, "?paymentId" and "?paymentId=" give null,
            // and "?x=1" gives 0.
            for (String amnPair : amnQuery.split("&", -1)) {
                String[] amnParts = amnPair.split("=", 2);
                String amnName = URLDecoder.decode(amnParts[0], "UTF-8");
                if (!"paymentId".equals(amnName)) continue;
                if (amnFoundPaymentId != null || amnParts.length != 2) return null;
                amnFoundPaymentId = amnReadPaymentId(
                        URLDecoder.decode(amnParts[1], "UTF-8"));
                if (amnFoundPaymentId <= 0L) return null;
            }
            return amnFoundPaymentId == null ? 0L : amnFoundPaymentId;
        } catch (Exception amnInvalidUrl) {
            // Malformed URI syntax, or percent-encoding that decoding cannot read, ends here as a
            // rejection.
            return null;
        }
    }

    public static boolean amnIsCheckoutUrl(String amnRawUrl) {
        if (amnRawUrl == null || amnRawUrl.length() > 1200) return false;
        try {
            URI amnUri = new URI(amnRawUrl);
            String amnQuery = amnUri.getRawQuery();
            // Only one shape passes: HTTPS on the fixed portal host at the default port, path
            // "/payment/start", no user info, no fragment, and a query of 1031 characters or
            // fewer. That query must be exactly "ticket=" followed by two dot-separated runs of
            // letters, digits, "_" or "-".
            return "https".equals(amnUri.getScheme())
                    && "portal.example".equals(amnUri.getHost())
                    && amnUri.getUserInfo() == null
                    && (amnUri.getPort() == -1 || amnUri.getPort() == 443)
                    && "/payment/start".equals(amnUri.getRawPath())
                    && amnUri.getFragment() == null
                    && amnQuery != null && amnQuery.length() <= 1031
                    && amnQuery.matches("ticket=[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");
        } catch (Exception amnInvalidUrl) {
            return false;
        }
    }

    public final JSONObject amnSend(String amnPath, String amnAccessToken,
            JSONObject amnRequestBody) throws IOException {
        // A missing or empty token fails before any connection is opened.
        if (amnAccessToken == null || amnAccessToken.isEmpty())
            throw new IOException("اطلاعات ورود یافت نشد . لطفا دوباره وارد شوید .");
        HttpURLConnection amnConnection = (HttpURLConnection)
                new URL(amnBaseUrl + amnPath).openConnection();
        try {
            amnConnection.setConnectTimeout(15_000);
            amnConnection.setReadTimeout(20_000);
            // Redirects are not followed, so a 3xx reply is handled as a response in its own
            // right: its body must parse as JSON, and its non-2xx code then makes it an error.
            amnConnection.setInstanceFollowRedirects(false);
            amnConnection.setUseCaches(false);
            amnConnection.setRequestProperty("Authorization",
                    "Bearer " + amnAccessToken);
            // The token is sent twice, as a bearer header and URL-encoded in a cookie.
            amnConnection.setRequestProperty("Cookie",
                    "amn_access_token=" + URLEncoder.encode(amnAccessToken, "UTF-8"));
            amnConnection.setRequestProperty("Accept", "application/json");
            // The method follows the body: null means GET, and any object, even an empty one,
            // means POST.
            amnConnection.setRequestMethod(amnRequestBody == null ? "GET" : "POST");
            if (amnRequestBody != null) {
                amnConnection.setDoOutput(true);
                amnConnection.setRequestProperty("Content-Type",
                        "application/json; charset=UTF-8");
                byte[] amnPayload = amnRequestBody.toString()
                        .getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode declares the exact byte count up front, and it has to be set
                // before the output stream is opened.
                amnConnection.setFixedLengthStreamingMode(amnPayload.length);
                try (OutputStream amnRequest = amnConnection.getOutputStream()) {
                    amnRequest.write(amnPayload);
                }
            }
            int amnHttpCode = amnConnection.getResponseCode();
            // Codes 400 and above expose their body only through the error stream, which can be
            // null. A missing or empty body leaves "", which then fails JSON parsing as an
            // invalid-response IOException.
            InputStream amnStream = amnHttpCode >= 400
                    ? amnConnection.getErrorStream() : amnConnection.getInputStream();
            String amnRawJson = "";
            if (amnStream != null) {
                // The \A delimiter makes next() return the whole stream as one token.
                try (Scanner amnScanner = new Scanner(amnStream, "UTF-8")
                        .useDelimiter("\\A")) {
                    amnRawJson = amnScanner.hasNext() ? amnScanner.next() : "";
                }
            }
            JSONObject amnResponseBody;
            try { amnResponseBody = new JSONObject(amnRawJson); }
            catch (JSONException amnInvalidJson) {
                throw new IOException("پاسخ سرور معتبر نیست . لطفا دوباره تلاش کنید .",
                        amnInvalidJson);
            }
            // A 2xx reply is still an error unless "success" is true. The message is taken from
            // the top-level "message", otherwise from "error.message", otherwise from a generic
            // localized text.
            if (amnHttpCode < 200 || amnHttpCode >= 300
                    || !amnResponseBody.optBoolean("success", false)) {
                String amnServerMessage = amnResponseBody.optString("message", "");
                if (amnServerMessage.isEmpty()) {
                    JSONObject amnNestedError = amnResponseBody.optJSONObject("error");
                    amnServerMessage = amnNestedError == null ? ""
                            : amnNestedError.optString("message", "");
                }
                throw new IOException(amnServerMessage.isEmpty()
                        ? "ارتباط با سرور انجام نشد . لطفا دوباره تلاش کنید ."
                        : amnServerMessage);
            }
            return amnResponseBody;
        } finally {
            // disconnect runs on every path, including thrown exceptions, so each call's
            // connection is released.
            amnConnection.disconnect();
        }
    }

    public static final class AmnCharge {
        public final long amnPaymentId;
        public final String amnCheckoutUrl;
        public AmnCharge(long amnPaymentId, String amnCheckoutUrl) {
            this.amnPaymentId = amnPaymentId;
            this.amnCheckoutUrl = amnCheckoutUrl;
        }
    }

    public static final class AmnStatus {
        public final long amnPaymentId;
        public final String amnStatus;
        public final double amnWalletBalance;
        public AmnStatus(long amnPaymentId, String amnStatus, double amnWalletBalance) {
            this.amnPaymentId = amnPaymentId;
            this.amnStatus = amnStatus;
            this.amnWalletBalance = amnWalletBalance;
        }
    }
}

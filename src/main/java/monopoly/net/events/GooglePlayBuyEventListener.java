/*
 * Credits gold for a Google Play purchase reported by the client. The packet holds the signed
 * purchase JSON and its Base64 signature. An order already stored as consumed is rejected.
 * Otherwise the signature is checked with SHA1withRSA against the RSA key built in the
 * constructor, and the purchase is recorded together with the result of that check. For a verified
 * purchase, the product's gold is added to money_real in the database and, for a connected player,
 * in memory, and the client is told to accept the order. DBManager, SessionManager,
 * ApplicationData and both reply packets must be set through setters before handle runs.
 */
package monopoly.net.events;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.org.apache.xml.internal.security.Init;
import com.sun.org.apache.xml.internal.security.exceptions.Base64DecodingException;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import core.db.DBManager;
import core.net.PlayerConnection;
import core.net.events.BaseEventHandler;
import core.net.packets.BytePacket;
import core.threading.SessionManager;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;

import monopoly.data.ApplicationData;
import monopoly.data.GooglePlayPurchaseData;
import monopoly.data.UserData;

import org.apache.log4j.Logger;

public class GooglePlayBuyEventListener extends BaseEventHandler {

    private static Logger log = Logger.getLogger(GooglePlayBuyEventListener.class.getName());
    private SessionManager sessionManager;

    private ApplicationData applicationData;
    private DBManager dbManager;

    private BytePacket googlePlayAnswerPacket;
    private String appKey = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
    /**
     * Built once by prepareKey. If decoding or key creation throws, the exception is only printed
     * and this field stays null.
     */
    private PublicKey key;

    /**
     * Maps a product id to the gold it grants, so "300gold" adds 300 to money_real.
     */
    private HashMap<String, Integer> paymentsMap;
    private BytePacket paymentAcceptPacket;


    public GooglePlayBuyEventListener() {
        prepareKey();
        paymentsMap = new HashMap<String, Integer>();


        paymentsMap.put("20gold", 20);
        paymentsMap.put("30gold", 30);
        paymentsMap.put("100gold", 100);
        paymentsMap.put("300gold", 300);
        paymentsMap.put("1000gold", 1000);

    }

    private void prepareKey() {
        // Initializes the XML security library whose Base64 class decodes the key below.
        Init.init();
        try {
            byte[] decodedKey = Base64.decode(appKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (Base64DecodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public Boolean verifyPurchase(String signedData, String signature)
            throws InvalidKeySpecException, Base64DecodingException {

        if (signedData == null) {
            new Exception("data is null").printStackTrace();
        }

        boolean verified = false;

        // An empty signature is never checked and counts as unverified.
        if (!signature.isEmpty()) {
            verified = verify(key, signedData, signature);

            if (!verified)
                new Exception(
                        "signature does not match data.").printStackTrace();
        }

        return verified;
    }

    /**
     * Checks the Base64-encoded signature of the given data against the public key.
     *
     * @return true if the signature matches the data, false otherwise
     */

    public boolean verify(PublicKey publicKey, String signedData,
                          String signature) {
        try {
            Signature sig;

            // The signature covers the bytes of the JSON text in the platform default charset, so
            // signedData must reach this method exactly as received.
            sig = Signature.getInstance("SHA1withRSA");

            sig.initVerify(publicKey);

            sig.update(signedData.getBytes());

            byte[] signatureBytes = Base64.decode(signature);

            // A mismatch, a Base64 error, a bad key or a missing algorithm all end in false rather
            // than in an exception.
            if (!sig.verify(signatureBytes)) {
                new Exception(
                        "Signature verification failed.").printStackTrace();
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();

        } catch (Base64DecodingException e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Get User model from base or game if exist
     *
     * @param uid ID searched user
     * @return UserData model or null
     */
    protected UserData getUserFromBase(int uid) {
        //получить данные из сессии
        UserData userData = applicationData.getUserById(uid);
        // The in-memory user from ApplicationData is preferred. When the user is not in memory,
        // the record is loaded from the database by uid.
        if (userData == null)
            //если таки нет, попробовать получить из базы
            userData = dbManager.getUserData(uid);

        return userData;
    }


    @Override
    public void handle(BytePacket packet, PlayerConnection from) {
        String signedData = (String) packet.output.get(0);
        String signature = (String) packet.output.get(1);

        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode jsonNode = null;
        try {
            jsonNode = objectMapper.readTree(signedData);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // orderId identifies the stored purchase. A record whose isConsume is set has already been
        // credited, so the client gets a reject answer and nothing else happens.
        GooglePlayPurchaseData googlePlayPurchaseData = dbManager.getGooglePlayPurchaseInfo(jsonNode.get("orderId").asText());

        if (googlePlayPurchaseData != null && googlePlayPurchaseData.isConsume) {
            sendReject(from, jsonNode.get("orderId").asText());
            return;
        }
        Boolean isVerified = false;
        try {
            isVerified = verifyPurchase(signedData, signature);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (Base64DecodingException e) {
            e.printStackTrace();
        }

        //запись о покупке в бд
        String purchaseSql = "INSERT INTO `googleplaypurchases` (`rawData`, `orderId`, `packageName`, `productId`, `purchaseTime`, `purchaseState`, `purchaseToken`, `signature`, `isConsume`, `buyerId`) VALUES ('" + escapeSqlString(signedData) + "', '" + escapeSqlString(jsonNode.get("orderId").asText()) + "', '" + escapeSqlString(jsonNode.get("packageName").asText()) + "', '" + escapeSqlString(jsonNode.get("productId").asText()) + "', '" + escapeSqlString(jsonNode.get("purchaseTime").asText()) + "', '" + escapeSqlString(jsonNode.get("purchaseState").asText()) + "', '" + escapeSqlString(jsonNode.get("purchaseToken").asText()) + "', '" + escapeSqlString(signature) + "', '" + (isVerified ? 1 : 0) + "', '" + from.connectionId + "');";


        // Every purchase that reaches this point is stored, verified or not. isConsume is 1 only
        // when the signature check passed, which is what causes a later resend of the same orderId
        // to be rejected above.
        dbManager.insert(purchaseSql);

        if (isVerified) {

            // The gold amount is looked up by productId, so "100gold" gives a moneyValue of 100.
            int moneyValue = paymentsMap.get(jsonNode.get("productId").asText());


            PlayerConnection playerConnection = sessionManager.getPlayer(from.connectionId);
            UserData userData = getUserFromBase(from.connectionId);
            // The database balance is raised with money_real plus the amount, so the credit
            // applies even when the buyer has no live connection.
            String sql = "UPDATE user SET money_real=money_real+" + moneyValue + " WHERE uid=" + from.connectionId;
            dbManager.insert(sql);
            //дать запрошенное количекво голды, команда на выдачу
            if (playerConnection != null) {
                // The in-memory balance is raised and paymentAcceptPacket is sent only when the
                // SessionManager holds a connection for the buyer.
                if (userData != null)
                    //если что то есть на том конце обновить модельку юзера
                    userData.money_real += moneyValue;

                paymentAcceptPacket.input = new ArrayList<Object>();
                paymentAcceptPacket.input.add(moneyValue);
                playerConnection.send(paymentAcceptPacket);
            }
            // необходимо сообщить клиенту, что он может удалить покупку из очереди пенидингних покупок
            sendAccept(from, jsonNode.get("orderId").asText());
        }

    }

    private static String escapeSqlString(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * The shared answer packet gets a fresh input list holding the order id and a flag. Here the
     * flag is 1 for accept; sendReject sends 0.
     */
    private void sendAccept(PlayerConnection from, String orderId) {
        googlePlayAnswerPacket.input = new ArrayList<Object>();
        googlePlayAnswerPacket.input.add(orderId);
        googlePlayAnswerPacket.input.add(1);
        from.send(googlePlayAnswerPacket);
    }

    private void sendReject(PlayerConnection from, String orderId) {
        googlePlayAnswerPacket.input = new ArrayList<Object>();
        googlePlayAnswerPacket.input.add(orderId);
        googlePlayAnswerPacket.input.add(0);
        from.send(googlePlayAnswerPacket);
    }

    public void setApplicationData(ApplicationData applicationData) {
        this.applicationData = applicationData;
    }

    public void setDbManager(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void setGooglePlayAnswerPacket(BytePacket googlePlayAnswerPacket) {
        this.googlePlayAnswerPacket = googlePlayAnswerPacket;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setPaymentAcceptPacket(BytePacket paymentAcceptPacket) {
        this.paymentAcceptPacket = paymentAcceptPacket;
    }
}

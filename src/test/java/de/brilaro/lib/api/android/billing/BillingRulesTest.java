/*
 * Tests purchase bookkeeping and restoring against MarketBillingService, which the tests feed with
 * reportPurchase and empty with reset. PurchaseDatabase is driven directly to show how order
 * states add up to a quantity. BillingPurchaseService is checked to accept a reported purchase
 * only when it was signed by the key given to updatePublicKey, and to keep a restored purchase.
 * Callback turns the service's asynchronous answer into a latch the test waits on.
 */
package de.brilaro.lib.api.android.billing;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.android.vending.billing.MarketBillingService;

import de.brilaro.lib.view.AsyncTaskCallback;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {
    private static final String PACK = "correctionpack_portrait";
    private final Context context = RuntimeEnvironment.getApplication();
    private BillingPurchaseService service;

    @After
    public void tearDown() {
        // Clears the purchases reported to the market stub so that the next test starts without
        // them.
        MarketBillingService.reset();
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void onlyPurchasedOrdersCountAsPurchasedItems() {
        PurchaseDatabase db = new PurchaseDatabase(context);
        db.updatePurchase("o1", PACK, Billing.PurchaseState.PURCHASED, 1000, "");
        db.updatePurchase("o2", PACK, Billing.PurchaseState.PURCHASED, 2000, "");
        // Two purchased orders of one product add up to quantity 2.
        assertEquals(2, quantity(db, PACK));
        // Updating o1 by its order id replaces its state instead of adding a row, so the quantity
        // drops to 1.
        db.updatePurchase("o1", PACK, Billing.PurchaseState.REFUNDED, 3000, "");
        assertEquals(1, quantity(db, PACK));
        db.updatePurchase("o2", PACK, Billing.PurchaseState.CANCELED, 4000, "");
        assertEquals(0, quantity(db, PACK));
        Cursor history = db.queryAllPurchasedHistoryItems();
        // The history still lists both orders, one row per order id, although neither counts as
        // purchased any more.
        assertEquals(2, history.getCount());
        history.close();
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsNotRestored() throws Exception {
        // The service is given one fresh key but the purchase is signed with another, so
        // requestPurchased answers with an empty list, not a failure.
        BillingPurchaseService.updatePublicKey(publicKey(newKeys()));
        MarketBillingService.reportPurchase(PACK, newKeys().getPrivate());
        service = new BillingPurchaseService(context);
        assertTrue(await(requestPurchased()).isEmpty());
    }

    @Test
    public void restoredPurchaseIsKeptOnTheDevice() throws Exception {
        KeyPair keys = newKeys();
        BillingPurchaseService.updatePublicKey(publicKey(keys));
        MarketBillingService.reportPurchase(PACK, keys.getPrivate());
        service = new BillingPurchaseService(context);
        List<BillingPurchaseService.PurchasedItem> restored = await(requestPurchased());
        assertEquals(1, restored.size());
        assertEquals(PACK, restored.get(0).getItemId());

        // restored once, later requests read the purchase database
        MarketBillingService.reset();
        List<BillingPurchaseService.PurchasedItem> kept = await(requestPurchased());
        assertEquals(1, kept.size());
        // One restored order gives quantity 1.
        assertEquals(1, kept.get(0).getQuantity());
    }

    private Callback<List<BillingPurchaseService.PurchasedItem>> requestPurchased() {
        Callback<List<BillingPurchaseService.PurchasedItem>> cb = new Callback<>();
        service.requestPurchased(cb);
        return cb;
    }

    private static <T> T await(Callback<T> cb) throws InterruptedException {
        // Fails with "no answer" if neither onResult nor onFail comes within five seconds, and
        // fails too if the answer was a failure.
        assertTrue("no answer", cb.latch.await(5, TimeUnit.SECONDS));
        assertNull(cb.failure);
        return cb.result;
    }

    private static int quantity(PurchaseDatabase db, String productId) {
        Cursor c = db.queryAllPurchasedItems();
        try {
            while (c.moveToNext()) {
                // Rows are matched on the _id column, which holds the product id; a product with
                // no row counts 0.
                if (productId.equals(c.getString(c.getColumnIndexOrThrow("_id")))) {
                    return c.getInt(c.getColumnIndexOrThrow("quantity"));
                }
            }
            return 0;
        } finally {
            c.close();
        }
    }

    private static KeyPair newKeys() throws Exception {
        // RSA keys of 1024 bits; the public half reaches the service in the Base64 form that
        // publicKey makes.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    private static String publicKey(KeyPair keys) {
        // The X.509 encoding of the public key, in Base64 without line breaks.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Only onResult and onFail open the latch; result and failure are volatile so the waiting test
     * thread sees the values set by the answering thread.
     */
    private static class Callback<T> implements AsyncTaskCallback<T> {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile T result;
        volatile Throwable failure;

        public void onStart() {
        }

        public void onProgress(float progress) {
        }

        public void onResult(T r) {
            result = r;
            latch.countDown();
        }

        public void onFail(Throwable t) {
            failure = t;
            latch.countDown();
        }
    }
}

/*
 * Stand-in for the payment terminal, a device that can't be had here. The terminal SDK asks the
 * terminal for two things: its merchant account, through the content provider
 * content://com.clover.merchants/accounts, and the orders, through the order service that
 * OrderConnector binds to. This one signs a merchant in and answers getOrder from the orders it
 * is given; the SDK itself is the real one.
 */
package com.valsatro.VenueKiosk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v3.order.IOrderServiceV3_1;
import com.clover.sdk.v3.order.Order;
import com.clover.sdk.v3.order.OrderFdParcelable;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

public final class Terminal {
    /** Signs a merchant in and starts the order service, which holds these orders */
    public static void start(Application app, Order... orders) {
        Robolectric.setupContentProvider(Accounts.class, "com.clover.merchants");
        Map<String, Order> byId = new HashMap<String, Order>();
        for (Order order : orders)
            byId.put(order.getId(), order);
        Binder binder = new Binder();
        IOrderServiceV3_1 service = (IOrderServiceV3_1) Proxy.newProxyInstance(Terminal.class.getClassLoader(),
                new Class<?>[] {IOrderServiceV3_1.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder"))
                        return binder;
                    // the SDK listens for order updates once connected; no order changes here
                    if (method.getName().contains("OnOrderUpdatedListener"))
                        return null;
                    // Every order-service call other than asBinder, getOrder and the listener
                    // methods throws here, while the terminal's own order service answers them.
                    if (!method.getName().equals("getOrder"))
                        throw new UnsupportedOperationException(method.getName());
                    ResultStatus status = (ResultStatus) args[1];
                    Order order = byId.get(args[0]);
                    if (order == null) {
                        status.setStatus(ResultStatus.NOT_FOUND, "no order " + args[0]);
                        return null;
                    }
                    status.setStatus(ResultStatus.OK, null);
                    return new OrderFdParcelable(order);
                });
        binder.attachInterface(service, IOrderServiceV3_1.DESCRIPTOR);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.clover.engine", "OrderService"), binder);
    }

    /** The terminal's accounts: one merchant, signed in */
    public static class Accounts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor accounts = new MatrixCursor(new String[] {"account_name"});
            accounts.addRow(new Object[] {"venue"});
            return accounts;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

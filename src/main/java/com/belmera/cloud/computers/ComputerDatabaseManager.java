/*
 * Stores each known host as one row of a SQLite table keyed by its uuid, so names, addresses, MAC,
 * certificate and cached app list survive restarts. updateComputer flattens a ComputerDetails into
 * columns, packing the address tuples and ports into one JSON text. getComputerFromCursor rebuilds
 * the object from a row read in the fixed column order that both queries select. The database
 * opens in the constructor and stays open until close().
 */
package com.belmera.cloud.computers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belmera.cloud.LimeLog;
import com.belmera.cloud.nvstream.http.ComputerDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

/** The known host PCs, kept in SQLite across starts. */
public class ComputerDatabaseManager {
    private static final String COMPUTER_TABLE_NAME = "Computers";

    private final SQLiteDatabase computerDb;

    public ComputerDatabaseManager(Context c) {
        computerDb = c.openOrCreateDatabase("computers.db", 0, null);
        // IF NOT EXISTS lets this run on every start; an existing table keeps its rows and
        // columns.
        computerDb.execSQL("CREATE TABLE IF NOT EXISTS " + COMPUTER_TABLE_NAME + " (UUID TEXT PRIMARY KEY,"
                + " ComputerName TEXT NOT NULL, Addresses TEXT NOT NULL, MacAddress TEXT, ServerCert BLOB, AppList TEXT)");
    }

    public void close() {
        computerDb.close();
    }

    public void deleteComputer(ComputerDetails details) {
        // Removes the row whose UUID matches; an unknown uuid deletes nothing.
        computerDb.delete(COMPUTER_TABLE_NAME, "UUID=?", new String[] {details.uuid});
    }

    private static JSONObject tuple(ComputerDetails.AddressTuple tuple) throws JSONException {
        // A null tuple becomes a null value, and org.json's put drops a key given null, so an
        // unset address is simply absent from the stored text.
        return tuple == null ? null : new JSONObject().put("address", tuple.address).put("port", tuple.port);
    }

    private static ComputerDetails.AddressTuple tuple(JSONObject json) {
        // A key that is present but lacks fields reads back with an empty address and port 0.
        return json == null ? null : new ComputerDetails.AddressTuple(json.optString("address"), json.optInt("port"));
    }

    /** Inserts the host, or replaces the row with its uuid. */
    public boolean updateComputer(ComputerDetails details) {
        ContentValues values = new ContentValues();
        try {
            values.put("UUID", details.uuid);
            values.put("ComputerName", details.name);
            // Ports are stored as given; a 0 reads back as 0, which ComputerDetails.update treats
            // as not reported.
            values.put("Addresses", new JSONObject().put("local", tuple(details.localAddress))
                    .put("remote", tuple(details.remoteAddress)).put("manual", tuple(details.manualAddress))
                    .put("ipv6", tuple(details.ipv6Address)).put("https_port", details.httpsPort)
                    .put("external_port", details.externalPort).toString());
            values.put("MacAddress", details.macAddress);
            // A certificate that cannot be encoded goes to the catch below, and then the host is
            // not stored at all.
            values.put("ServerCert", details.serverCert != null ? details.serverCert.getEncoded() : null);
            values.put("AppList", details.rawAppList);
        } catch (JSONException | java.security.cert.CertificateEncodingException e) {
            LimeLog.warning("Host not stored: " + e);
            return false;
        }
        // With UUID as primary key, CONFLICT_REPLACE swaps the old row for this one; -1 means the
        // insert failed.
        return computerDb.insertWithOnConflict(COMPUTER_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    private ComputerDetails getComputerFromCursor(Cursor c) {
        ComputerDetails details = new ComputerDetails();
        // Column indexes follow the SELECT lists in getAllComputers and getComputerByUUID, so
        // reordering either list breaks this.
        details.uuid = c.getString(0);
        details.name = c.getString(1);
        try {
            JSONObject addresses = new JSONObject(c.getString(2));
            details.localAddress = tuple(addresses.optJSONObject("local"));
            details.remoteAddress = tuple(addresses.optJSONObject("remote"));
            details.manualAddress = tuple(addresses.optJSONObject("manual"));
            details.ipv6Address = tuple(addresses.optJSONObject("ipv6"));
            details.httpsPort = addresses.optInt("https_port");
            details.externalPort = addresses.optInt("external_port");
        } catch (JSONException e) {
            // Address fields parsed before the failure stay set, and the host is still returned.
            LimeLog.warning("Stored addresses unreadable for " + details.name);
        }
        details.macAddress = c.getString(3);
        byte[] cert = c.getBlob(4);
        if (cert != null) {
            try {
                details.serverCert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(cert));
            } catch (CertificateException e) {
                // The host is still returned, only without a server certificate.
                LimeLog.warning("Stored certificate unreadable for " + details.name);
            }
        }
        details.rawAppList = c.getString(5);
        // Nothing is known of a stored host's state until it is polled.
        details.state = ComputerDetails.State.UNKNOWN;
        return details;
    }

    public List<ComputerDetails> getAllComputers() {
        List<ComputerDetails> computers = new LinkedList<>();
        try (Cursor c = computerDb.rawQuery("SELECT UUID, ComputerName, Addresses, MacAddress, ServerCert, AppList FROM "
                + COMPUTER_TABLE_NAME, null)) {
            while (c.moveToNext()) computers.add(getComputerFromCursor(c));
        }
        return computers;
    }

    public ComputerDetails getComputerByUUID(String uuid) {
        try (Cursor c = computerDb.rawQuery("SELECT UUID, ComputerName, Addresses, MacAddress, ServerCert, AppList FROM "
                + COMPUTER_TABLE_NAME + " WHERE UUID=?", new String[] {uuid})) {
            // null when no row has that uuid.
            return c.moveToFirst() ? getComputerFromCursor(c) : null;
        }
    }
}

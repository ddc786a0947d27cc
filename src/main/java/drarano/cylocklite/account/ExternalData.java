/*
 * Converts accounts to and from a JSON export of the form {"metadata": {...}, "account_data":
 * [...]}. toJson writes each account with its name in plain text and, optionally, its seed, backup
 * codes and Base64 barcode image encrypted with a key derived from that name. readExport streams
 * the same shape back through parseAccountArray and readAccount, skipping unknown keys, then calls
 * decryptFields on every parsed account.
 */
package drarano.cylocklite.account;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import drarano.cylocklite.util.AppInfo;
import drarano.cylocklite.util.AuthCrypto;

/**
 * Provides static methods for converting accounts from external databases
 */
public class ExternalData {

    // Write methods

    public static String toJson(Context context, ArrayList<Account2> accounts, boolean encrypt) throws JSONException {
        String json = null;

        // Build metadata (app version)
        JSONObject json_metadata = new JSONObject();
        JSONObject json_root = new JSONObject();
        // Metadata is informational only; readExport reads it back just to log it.
        json_metadata.put("app_version", AppInfo.getAppVersion(context));
        json_metadata.put("app_os", "Android " + Build.VERSION.RELEASE);
        json_root.put("metadata", json_metadata);

        // Build accounts
        JSONArray json_accounts = new JSONArray();

        for (Account2 account: accounts) {
            // The key is derived from the label, which is written unencrypted, so the reader can
            // derive the same key again.
            SecretKey key = AuthCrypto.deriveKey(account.label.toCharArray());
            JSONObject json_account = new JSONObject();

            json_account.put("acc_name", account.label);
            // Accounts without a secret are left out of the export entirely, including their name.
            if (account.getSecret() != null) {
                if(encrypt) {
                    json_account.put("acc_seed_totp", AuthCrypto.encrypt(account.getSecret().getBytes(), key));
                } else {
                    json_account.put("acc_seed_totp", account.getSecret());
                }

                // A provider id of 0 is omitted, so such an account is read back with whatever
                // default Account2 holds.
                if (account.providerId != 0) {
                    json_account.put("acc_provider_id", account.providerId);
                }

                if (account.backupCodes.size() > 0) {
                    JSONArray json_bcodes = new JSONArray();
                    for (String backup: account.backupCodes) {
                        // Null backup codes are dropped, so the exported array can be shorter than
                        // the list.
                        if (backup != null) {
                            if(encrypt) {
                                json_bcodes.put(AuthCrypto.encrypt(backup.getBytes(), key));
                            } else {
                                json_bcodes.put(backup);
                            }
                        }
                    }
                    json_account.put("acc_bcode_text", json_bcodes);
                }

                if  (account.hasImage()) {
                    try {
                        File imageFile = new File(account.imagePath);
                        FileInputStream fin = new FileInputStream(imageFile);
                        // The buffer is sized from the file length and filled by one read call; an
                        // I/O error is logged and the account is exported without its image.
                        byte[] byteArrayImage = new byte[(int) imageFile.length()];
                        fin.read(byteArrayImage);
                        fin.close();

                        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

                        if (encodedImage != null) {
                            if(encrypt) {
                                json_account.put("acc_bcode_img", AuthCrypto.encrypt(encodedImage.getBytes(), key));
                            } else {
                                json_account.put("acc_bcode_img", encodedImage);
                            }
                        }
                    } catch (FileNotFoundException fNotFound) {
                        android.util.Log.e("ExternalData", "RCode Img File not found: " + fNotFound.getMessage());
                    } catch (IOException ioException) {
                        android.util.Log.e("ExternalData", ioException.getMessage());
                    }
                }

                json_accounts.put(json_account);
            }
        }

        // Assemble JSON document
        json_root.put("account_data", json_accounts);

        json = json_root.toString();
        return json;
    }

    // Read Methods

    public static ArrayList<Account2> parseAccountArray(Context context, JsonReader reader) throws IOException {
        ArrayList<Account2> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Account2 account = readAccount(context, reader);
            // Add sort order
            account.sortOrder = list.size();

            // Add to account list
            list.add(account);
        }
        reader.endArray();
        return list;
    }

    /**
     * Requires a top-level object with an account_data array and throws IOException if that key is
     * missing; unknown top-level keys are skipped.
     */
    public static ArrayList<Account2> readExport(Context context, InputStream stream) throws IOException {
        ArrayList<Account2> result = null;

        String meta_app_version = "", meta_app_os = "";

        JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
        try {
            reader.beginObject();
            while(reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("metadata")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String mname = reader.nextName();

                        if (mname.equals("app_version")) {
                            meta_app_version = reader.nextString();
                        } else if (mname.equals("app_os")) {
                            meta_app_os = reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else if (name.equals("account_data")) {
                    result = parseAccountArray(context, reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            android.util.Log.d("ExternalData", "Parsed meta_appver: " + meta_app_version);
            android.util.Log.d("ExternalData", "Parsed meta_os: " + meta_app_os);

            if (result == null) {
                // An export with an empty account_data array passes this check and yields an empty
                // list.
                throw new IOException("No account data in export");
            }

            // decrypt account object secrets and images
            for (int i = 0; i < result.size(); i++) {
                // Runs only after the whole document is parsed, so decryptFields sees each
                // account's final label and fields.
                result.get(i).decryptFields();
            }
        } finally {
            // Closing the JsonReader also closes the InputStreamReader and the stream the caller
            // passed in.
            reader.close();
        }

        return result;
    }

    public static ArrayList<String> readStringArray(JsonReader reader) throws IOException {
        ArrayList<String> list = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            list.add(reader.nextString());
        }

        reader.endArray();

        return list;
    }

    /**
     * Reads one account object; keys may appear in any order, unknown keys are skipped, and
     * acc_bcode_text replaces the whole backup code list.
     */
    public static Account2 readAccount(Context context, JsonReader reader) throws IOException {
        Account2 account = new Account2(context);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("acc_name")) {
                account.label = reader.nextString();
            } else if (name.equals("acc_seed_totp")) {
                account.setSecret(reader.nextString());
            } else if (name.equals("acc_provider_id")) {
                account.providerId = reader.nextInt();
            } else if (name.equals("acc_bcode_text")) {
                account.backupCodes = readStringArray(reader);
            } else if (name.equals("acc_bcode_img")) {
                account.imageBase64 = reader.nextString();
            } else {
                reader.skipValue();
            }
       }
       reader.endObject();

       return account;
    }
}

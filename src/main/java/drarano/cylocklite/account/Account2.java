/*
 * Holds one TOTP account: its label, issuer, provider, secret, current code, backup codes and an
 * optional image file of those codes. An instance is built from an otpauth URI, from a Parcel, or
 * field by field; decryptFields then replaces stored ciphertext with plain values using a key
 * derived from the label. Images use two paths: imageFile is the capture target made by
 * createImageFile, and shrinkImage copies its path into imagePath, which the thumbnail, Base64,
 * delete and URI methods read. Sorting uses sortOrder, while equals compares only secrets.
 */
package drarano.cylocklite.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import drarano.cylocklite.f.SecretUtil;
import drarano.cylocklite.util.AuthCrypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import javax.crypto.SecretKey;

public class Account2 implements Parcelable, Comparable
{
    private final  String TAG = "AccountObject";
    /**
     * Image file names are this prefix followed by the current time in milliseconds.
     */
    private final String qrFilePrefix = "rcode_";

    /**
     * Set only by the public constructors; the Parcel constructor leaves it null, so
     * createImageFile and newImageFile need an instance built with a Context.
     */
    Context context;

    public long id;
    public long sortOrder;
    public double weight;
    public int providerId;
    public String issuer;
    public String label;
    /**
     * Plain text after parseUri; after loading, it holds ciphertext until decryptFields runs.
     */
    private String secret;
    /**
     * The current one-time code as digits; getFormattedCode splits it for display.
     */
    private String code;
    private String serial;
    public String imagePath;    // Image path
    private File imageFile;     // Image File used for creating image
    public String imageBase64;  // Base64 of the image
    public ArrayList<String> backupCodes;

    public Account2(Context cxt)
    {
        context = cxt;
        this.id = 0;
        this.sortOrder = 0;
        this.weight = 0.0;
        this.providerId = 0;
        this.issuer = null;
        this.label = null;
        this.secret = null;
        this.code = null;
        this.serial = null;
        this.imagePath = null;
        this.imageBase64 = null;
        this.backupCodes = new ArrayList<>();
    }

    /**
     * Throws URISyntaxException for any URI that parseUri rejects.
     */
    public Account2(Context cxt, Uri uri) throws URISyntaxException
    {
        this(cxt);
        this.parseUri(uri);
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, or every later field would
     * be misread.
     */
    private Account2(Parcel in) {
        this.id = in.readLong();
        this.sortOrder = in.readLong();
        this.weight = in.readDouble();
        this.providerId = in.readInt();
        this.issuer = in.readString();
        this.label = in.readString();
        this.secret = in.readString();
        this.code = in.readString();
        this.serial = in.readString();
        this.imagePath = in.readString();
        this.imageBase64 = in.readString();
        this.backupCodes = (ArrayList<String>)in.readArrayList(null);
        // Read image file last in case it is null
        String path = in.readString();
        if(path != null) imageFile = new File(path);
    }

    private void parseUri(Uri uri) throws URISyntaxException
    {
        if(uri.getScheme() != null && uri.getPath() != null && uri.getAuthority() != null) {
            // Only the scheme is lowercased; the authority must match "totp" or "hotp" exactly.
            String scheme = uri.getScheme().toLowerCase();
            String path = uri.getPath();
            String authority = uri.getAuthority();
            if(scheme.equals("otpauth")) {

                if (authority.equals("totp")) {
                    label = extractAccountName(path);
                    secret = uri.getQueryParameter("secret");
                    if(secret != null && secret.length() != 0) {
                        // The order is unmask, then normalize, then validate, so the check sees
                        // the secret in its final stored form.
                        secret = AuthCrypto.unmaskString(secret);
                        secret = SecretUtil.normalizeSecret(secret);
                        if (!SecretUtil.isValidSecret(secret))
                            throw new URISyntaxException(uri.toString(), "Secret key not valid");
                    }
                    else {
                        throw new URISyntaxException(uri.toString(), "Secret key not found in URI");
                    }
                    // An explicit issuer parameter wins over the label prefix, and both are
                    // lowercased. If there is neither, issuer stays null.
                    String tempIssuer = uri.getQueryParameter("issuer");
                    if(tempIssuer != null) {
                        issuer = tempIssuer.toLowerCase();
                    }
                    else if (label != null) {
                        String[] parts = label.split(":");
                        if(parts.length > 1) {
                            issuer = parts[0].toLowerCase();
                        }
                    }
                } else if (authority.equals("hotp")) {
                    // HOTP URIs are rejected outright, not treated as TOTP.
                    throw new URISyntaxException(uri.toString(), "HOTP not supported");
                } else {
                    throw new URISyntaxException(uri.toString(), "Invalid or missing authority in uri");
                }
            }
            else {
                throw new URISyntaxException(uri.toString(), "Unknown URI scheme");
            }
        }
        else {
            throw new URISyntaxException(uri.toString(), "Invalid URI");
        }
    }

    /**
     * Drops the leading slash and trims. For example, "/Mail:alice " becomes "Mail:alice". A path
     * that is blank after trimming, or that has no leading slash, yields null.
     */
    private String extractAccountName(String path) {
        if(path != null && path.startsWith("/")) {
            path = path.substring(1).trim();
            if(path.length() == 0) {
                path = null;
            }
        } else {
            path = null;
        }
        return path;
    }

    /*
        Generate image file for taking a picture
    */
    public File createImageFile() {
        // The millisecond timestamp keeps names apart between captures; createTempFile also adds
        // its own random part.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String imageFileName = qrFilePrefix + timeStamp;
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // Deletes the previous capture file, so repeated calls leave only the newest one on disk.
        if(imageFile != null && imageFile.exists()) {
            imageFile.delete();
        }
        imageFile = null;
        // On IOException, imageFile stays null and null is returned.
        try {
            imageFile = File.createTempFile(imageFileName,".jpg", storageDir);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return imageFile;
    }

    public void setCode(String c) {
        this.code = c;
    }

    /**
     * Replaces the contents but keeps the same list instance. codes must not be null.
     */
    public void setBackupCodes(String[] codes) {
        this.backupCodes.clear();
        for(int i = 0; i < codes.length; i ++) {
            this.backupCodes.add(codes[i]);
        }
    }

    /**
     * Reports a change in label, providerId, backup codes (same count and same order) or image
     * path; secret, issuer and sortOrder are not compared. The do/while(false) serves as a block
     * that the first difference breaks out of. this.label must be non-null.
     */
    public boolean differsFrom(Account2 other) {
        boolean result = false;
        do {
            if (this.label.equals(other.label) == false) {
                result = true;
                break;
            }
            if (this.providerId != other.providerId) {
                result = true;
                break;
            }
            if (this.backupCodes.size() != other.backupCodes.size()) {
                result = true;
                break;
            }
            for (int i = 0; i < this.backupCodes.size(); i++) {
                if (this.backupCodes.get(i).equals(other.backupCodes.get(i)) == false) {
                    result = true;
                    break;
                }
            }
            // The break inside the loop leaves only the loop, so this check is needed to leave the
            // block.
            if(result == true) break;

            // Only one of the accounts has an image one doesn't
            if( (this.imagePath != null && other.imagePath == null) ||
                    (this.imagePath == null && other.imagePath != null)
                    ) {
                result = true;
                break;
            }
            // Both have images but differ
            if(this.imagePath != null && other.imagePath != null && !this.imagePath.equals(other.imagePath)) {
                result = true;
                break;
            }
        }
        while(false);
        return result;
    }

    /**
     * Clamps the long difference into int range. Example: sortOrder 5 against 3 gives 2, while a
     * difference of -3,000,000,000 gives Integer.MIN_VALUE.
     */
    public int compareOrder(Account2 other) {
        int result = 0;
        long sortDiff = this.sortOrder - other.sortOrder;
        if (sortDiff < 0 && sortDiff < Integer.MIN_VALUE ) {
            result = Integer.MIN_VALUE;
        } else if (sortDiff > 0 && sortDiff > Integer.MAX_VALUE) {
            result = Integer.MAX_VALUE;
        } else {
            result = (int) sortDiff;
        }
        return result;
    }

    /**
     * Needs imageFile, set by createImageFile. It adopts that path as imagePath. If the image is
     * taller than 900 px, it scales to a height of 900 and keeps the aspect ratio: 3000x4000 gives
     * a ratio of about 4.44 and a width of 675. It then overwrites the file as JPEG at quality 85.
     * Images 900 px tall or less are left untouched.
     */
    public void shrinkImage() throws IOException {
        this.imagePath = imageFile.getAbsolutePath();

        Bitmap bmp = BitmapFactory.decodeFile(this.imagePath);
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        final int size = 900;
        if (bmpHeight > size) {
            float ratio = (float) bmpHeight / size;
            int newWidth = (int) ((float)bmpWidth / ratio);
            bmp = Bitmap.createScaledBitmap(bmp, newWidth, size, false);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, os);

            // Read orientation
            ExifInterface exif = new ExifInterface(imagePath);
            int orientationStored = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            File f = new File(this.imagePath);
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(os.toByteArray());
            fos.close();

            // Store orientation
            exif = new ExifInterface(imagePath);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientationStored));
            exif.saveAttributes();
        }
    }

    public void setSecret(String s) { this.secret = s; }

    /**
     * Must run after the stored fields and label are set. It derives the key from the label and
     * decrypts the secret, imageBase64 and each backup code in place. If deriveKey returns null,
     * every field keeps its stored value.
     */
    public void decryptFields() {
        // Generate a key from label
        SecretKey key = AuthCrypto.deriveKey(this.label.toCharArray());
        if (key != null) {
            this.secret = AuthCrypto.decrypt(this.secret, key);
            if (this.imageBase64 != null)
                this.imageBase64 = AuthCrypto.decrypt(this.imageBase64, key);
            if (this.backupCodes != null && this.backupCodes.size() > 0) {
                for (int i = 0; i < this.backupCodes.size(); i ++) {
                    this.backupCodes.set(i, AuthCrypto.decrypt(this.backupCodes.get(i), key));
                }
            }
        }
    }

    @Override
    public int compareTo(Object o) {
        Account2 other = (Account2) o;
        return compareOrder(other);
    }

    /**
     * Clears imagePath even when the file is already gone; imageFile is left as it is.
     */
    public void deleteImage() {
        if(imagePath != null) {
            File file = new File(imagePath);
            if(file.exists()) {
                file.delete();
            }
            imagePath = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the whole file into an array sized by file.length and encodes it with Base64.DEFAULT,
     * which inserts line breaks. Errors are only logged, and imageBase64 keeps its previous value.
     */
    public void loadImageBase64() {
        if(imagePath != null) {
            File file = new File(imagePath);
            if(file.exists()) {
                FileInputStream imageInFile;
                try {
                    imageInFile = new FileInputStream(file);
                    byte imageData[] = new byte[(int) file.length()];
                    imageInFile.read(imageData);
                    imageInFile.close();

                    // Converting Image byte array into Base64 String
                    imageBase64 = Base64.encodeToString(imageData, Base64.DEFAULT);
                }
                catch(FileNotFoundException e) {
                    Log.e(TAG, "RCode Img File not found: " + e.getMessage());
                }
                catch(IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if(o != null && Account2.class.isAssignableFrom(o.getClass())) {
            Account2 other = (Account2) o;
            result = this.secret.equals(other.getSecret());
        }
        return result;
    }

    /**
     * Only builds a timestamped path in the pictures directory. Unlike createImageFile, it neither
     * creates the file nor changes the imageFile field.
     */
    public File newImageFile() {
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        String timeStamp = String.valueOf(System.currentTimeMillis());
        String imageFileName = qrFilePrefix + timeStamp + ".jpg";
        File imageFile = new File(storageDir, imageFileName);

        return imageFile;
    }

    /**
     * Takes a 64x64 center crop of the image at imagePath, then applies the EXIF orientation to
     * it. If reading EXIF throws IOException, the crop is returned without any transform.
     */
    public Bitmap getThumbnail() {
        // Rotate bitmap so as to not mess up jpg
        Bitmap image = BitmapFactory.decodeFile(imagePath);
        int dim = 64;
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(image, dim, dim);

        try {
            int orientation = ExifInterface.ORIENTATION_UNDEFINED;
            // Read orientation
            ExifInterface exif = new ExifInterface(this.imagePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            boolean needsTransform = true;
            Matrix matrix = new Matrix();
            // Maps each EXIF orientation to a rotation and/or mirror. NORMAL and unrecognised
            // values skip the transform.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    needsTransform = false; // No transformations are necessary
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                default:
                    needsTransform = false; // Invalid orientation
                    break;
            }
            if(needsTransform)
                thumbnail = Bitmap.createBitmap(thumbnail , 0, 0, dim, dim, matrix, true);
        }
        catch (IOException e) {
        }
        return thumbnail;
    }

    public Uri getImageUri() { return Uri.parse("file:" + this.imagePath); }

    /**
     * Splits a six-digit code for display: "123456" becomes "123 456". Only the first six
     * characters are used, and a code shorter than six is returned unchanged through the caught
     * exception.
     */
    public String getFormattedCode() {
        String result;
        if(this.code == null) {
            result = null;
        }
        else {
            try {
                result = this.code.substring(0, 3) + " " + this.code.substring(3, 6);
            }
            catch (IndexOutOfBoundsException e) {
                result = this.code;
            }
        }
        return result;
    }

    public String getSecret() {
        return this.secret;
    }

    /**
     * True only when a path is set and the file still exists on disk.
     */
    public boolean hasImage() {
        boolean result = false;
        if(this.imagePath != null) {
            File f = new File(this.imagePath);
            result = f.exists();
        }
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(sortOrder);
        dest.writeDouble(weight);
        dest.writeInt(providerId);
        dest.writeString(issuer);
        dest.writeString(label);
        dest.writeString(secret);
        dest.writeString(code);
        dest.writeString(serial);
        dest.writeString(imagePath);
        dest.writeString(imageBase64);
        dest.writeList(backupCodes);
        // Write image file last in case it is null
        if(imageFile != null) dest.writeString(imageFile.getAbsolutePath());
        else dest.writeString(null);
    }

    /**
     * Lets Android rebuild instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<Account2> CREATOR = new Parcelable.Creator<Account2>() {
        public Account2 createFromParcel(Parcel in) {
            return new Account2(in);
        }

        public Account2[] newArray(int size) {
            return new Account2[size];
        }
    };
}

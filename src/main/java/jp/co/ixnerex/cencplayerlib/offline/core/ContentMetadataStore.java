/*
 * Reads the header of a content file into a flat metadata record, saves that record to the
 * wsdmetadata table keyed by library id and loads it back, and builds a license status line for a
 * file. readMetadataFile and getLicenseSummary both open the file, wrap it in a HeaderReader and
 * build a DcfHeader from it. readMetadataFile then maps the header through fromParsed.
 * getLicenseSummary instead looks up the stored license for the header's content URI, classifies
 * its period and count, and picks the message text. findMetadataJson only builds and checks a
 * sibling .json path and does not read the file.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import app.config.LicenseRights;

import format.LicenseMessages;
import format.LicensePeriodText;

import jp.co.rapidplayer.R;

import license.LicenseParser;
import license.LicenseStore;

import app.offline.DatabaseHelper;

import app.stream.DcfHeader;
import app.stream.HeaderReader;

/**
 * コンテンツのメタデータを扱うクラス
 */
public final class ContentMetadataStore {

    /**
     * コンテンツメタデータ
     */
    public static final class ContentMetadata {
        /**
         * The constructor sets every field to an empty string. loadMetadata copies column values
         * as read, so a field filled from a NULL column is null there.
         */
        public String packageUrn;
        public String bitRate;
        public String description;
        public String contentName;
        public String contentType;
        public String contentUri;
        public String vendor;
        public String iconUri;
        public String linkUri;
        public String rightsIssuer;
        public String split;

        public ContentMetadata() {
            packageUrn = "";
            bitRate = "";
            description = "";
            contentName = "";
            contentType = "";
            contentUri = "";
            vendor = "";
            iconUri = "";
            linkUri = "";
            rightsIssuer = "";
            split = "";
        }

        /**
         * コンテンツの表示名を取得する
         * @return コンテンツ名、分割情報、ビットレートを連結した文字列
         */
        public final String describe() {
            // For example, contentName "Movie", split "1/2" and bitRate "2M" give "Movie 1/2
            // (2M)". With split and bitRate both empty, only the name is returned.
            StringBuilder sb = new StringBuilder();
            sb.append(contentName);
            if (!TextUtils.isEmpty(split)) {
                sb.append(" ").append(split);
            }
            if (!TextUtils.isEmpty(bitRate)) {
                sb.append(" (").append(bitRate).append(")");
            }
            return sb.toString();
        }

        /**
         * サムネイル画像のURIを取得する
         * @return URIとその最後のパス要素、URIがなければnull
         */
        public final String[] getIconUriParts() {
            final String[] results = new String[2];
            // The assignment puts the full icon URI in slot 0 before the emptiness test, so a
            // non-null result always holds the URI first.
            if (TextUtils.isEmpty(results[0] = iconUri)) {
                return null;
            }
            final Uri uri = Uri.parse(results[0]);
            final String lastPathSegment = uri.getLastPathSegment();
            if (lastPathSegment == null) {
                return null;
            }
            // The last path segment loses "urn:uuid:", so a segment "urn:uuid:ab12" is stored as
            // "ab12". A URI with no path segment makes the method return null.
            results[1] = lastPathSegment.replace("urn:uuid:", "");
            return results;
        }

        public final String getCacheKey() {
            // packageUrn must be non-null, since replace is called on it directly. For example,
            // "urn:uuid:ab-12" gives the key "WSDC_AB-12".
            return "WSDC_" + packageUrn.replace("urn:uuid:", "").toUpperCase();
        }
    }

    /**
     * オブジェクトに情報を保持する
     */
    public static ContentMetadata fromParsed(DcfHeader config) {
        ContentMetadata results = new ContentMetadata();
        // packageUrn falls back to contentUri when the header has none. Unlike the other fields it
        // gets no empty-string default, so it stays null when both are null.
        results.packageUrn = (config.packageUrn == null) ? config.contentUri : config.packageUrn;
        results.bitRate = (config.bitRate == null) ? "" : config.bitRate;
        results.description = (config.description == null) ? "" : config.description;
        results.contentName = (config.contentName == null) ? "" : config.contentName;
        results.contentType = (config.contentType == null) ? "" : config.contentType;
        results.contentUri = (config.contentUri == null) ? "" : config.contentUri;
        results.vendor = (config.vendor == null) ? "" : config.vendor;
        results.iconUri = (config.iconUri == null) ? "" : config.iconUri;
        results.linkUri = (config.linkUri == null) ? "" : config.linkUri;
        results.rightsIssuer = (config.rightsIssuer == null) ? "" : config.rightsIssuer;
        results.split = (config.split == null) ? "" : config.split;
        return results;
    }

    /**
     * そのコンテンツのメタデータをDBに登録する
     * @return 登録できた場合true
     */
    public static boolean insertMetadata(Context context, int id, ContentMetadata data) {
        // A null record returns false before the database is opened.
        boolean ok = false;
        if (null == data) {
            return ok;
        }
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

        // Creating insert query
        final String insertQuery =
                "insert into wsdmetadata(library_id, package_urn, bit_rate, content_description, content_name, " +
                        "content_type, content_uri, content_vendor, icon_uri, link_uri, rights_issuer, split) " +
                        "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

        // Insert content metadata
        final String[] values = {
                String.valueOf(id), data.packageUrn, data.bitRate, data.description, data.contentName,
                data.contentType,   data.contentUri, data.vendor,  data.iconUri,     data.linkUri,
                data.rightsIssuer,  data.split
        };
        // The values line up with the column list: the library id first, then the eleven metadata
        // fields in column order.
        db.execSQL(insertQuery, values);

        int libId = -1;
        // last_insert_rowid is read on the same database object right after the insert, so it
        // reports that row. Success means only that a row id other than -1 could be read.
        final String libraryQuery = "select last_insert_rowid();";
        Cursor cursor = db.rawQuery(libraryQuery, new String[]{});
        if (cursor.moveToFirst()) {
            libId = cursor.getInt(0);
        }
        cursor.close();
        if (-1 != libId) {
            ok = true;
        }
        return ok;
    }

    /**
     * DBからコンテンツのメタデータを取得する
     * @return メタデータ、登録されていなければnull
     */
    public static ContentMetadata loadMetadata(Context context, int id) {
        // Open database
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

        // コンテンツのメタデータを取得
        final String query = "select package_urn, bit_rate, content_description, " +
                " content_name, content_type, content_uri, content_vendor, " +
                " icon_uri, link_uri, rights_issuer, split " +
                " from wsdmetadata where library_id=?";
        // Only the first row for the library id is used. insertMetadata does not check for an
        // existing row, so later rows with the same id are ignored here.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        // A library id with no stored row yields null.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // Create instance of ContentMetadata
        ContentMetadata data = new ContentMetadata();

        // Store CONTENT-INFORMATION
        data.packageUrn = cursor.getString(0);
        // Column indexes follow the order of the select list.
        data.bitRate = cursor.getString(1);
        data.description = cursor.getString(2);
        data.contentName = cursor.getString(3);
        data.contentType = cursor.getString(4);
        data.contentUri = cursor.getString(5);
        data.vendor = cursor.getString(6);
        data.iconUri = cursor.getString(7);
        data.linkUri = cursor.getString(8);
        data.rightsIssuer = cursor.getString(9);
        data.split = cursor.getString(10);

        cursor.close();
        return data;
    }

    /**
     * ファイルからメタデータを読み込む
     */
    public static ContentMetadata readMetadataFile(String path) {
        // config stays null when opening or parsing the file throws IOException, so a missing or
        // unreadable file gives null instead of an exception.
        DcfHeader config = null;
        try {
            FileInputStream input = new FileInputStream(path);
            HeaderReader reader;
            try {
                BufferedInputStream buffered = new BufferedInputStream(input);
                reader = new HeaderReader(buffered, false);
            } finally {
                try {
                    // The file is closed before DcfHeader reads from the HeaderReader.
                    input.close();
                } catch (Throwable ignored) {
                }
            }
            config = new DcfHeader(reader);
        } catch (IOException ignored) {
        }
        if (null == config) {
            return null;
        }

        return fromParsed(config);
    }

    /**
     * ファイルのコンテンツのライセンス状態を表す文字列を取得する
     */
    public static String getLicenseSummary(Context context, String path) {
        // keyPair stays null when the license lookup or parse throws IOException. That case is
        // reported the same way as a license that was never acquired.
        LicenseRights keyPair = null;

        DcfHeader config = null;
        try {
            FileInputStream input = new FileInputStream(path);
            HeaderReader reader;
            try {
                BufferedInputStream buffered = new BufferedInputStream(input);
                reader = new HeaderReader(buffered, false);
            } finally {
                try {
                    input.close();
                } catch (Throwable ignored) {
                }
            }
            config = new DcfHeader(reader);
        } catch (IOException ignored) {
        }
        // A file whose header cannot be read yields an empty string rather than any message.
        if (null == config) {
            return "";
        }

        try {
            LicenseStore store = new LicenseStore(context);
            String contentUri = config.contentUri;
            LicenseStore.Record record;
            // The lookup holds LicenseStore.LOCK, so it never runs at the same time as other code
            // that synchronizes on that object.
            synchronized (LicenseStore.LOCK) {
                record = store.find(contentUri);
            }
            keyPair = LicenseParser.parse(record);
        } catch (IOException ignored) {
        }

        // ライセンスの状態に応じて表示する文字列を選ぶ
        final LicenseMessages formatter = new LicenseMessages(context);

        ArrayList<String> messages;
        if (null == keyPair) {
            messages = LicenseMessages.listOf(formatter.getString(R.string.wsdrm_typical_licenseNotAcquired));
        } else {
            final LicenseRights.LongPair times = keyPair.pair;
            final Long timeLimit = times.second;
            final Long timeStart = times.first;

            // 期間の状態 (1:期間なし 2:開始前 3:期間内 4:期限切れ)
            int validity;
            // Worked values: start null, limit 1000 and now 500 give 3, while now 1500 gives 4.
            // Start 2000 with now 500 gives 2 whatever the limit is. A past start with no limit
            // gives 1.
            if ((null == timeStart) && (null == timeLimit)) {
                validity = 1;
            } else {
                long timeNow = new Date().getTime();
                if ((null != timeStart) && (timeNow < timeStart)) {
                    validity = 2;
                } else if (null != timeLimit) {
                    if (timeNow < timeLimit) {
                        validity = 3;
                    } else {
                        validity = 4;
                    }
                } else {
                    validity = 1;
                }
            }

            // 回数の状態 (1:回数制限なし 2:残りあり 3:残りなし)
            final Integer used = keyPair.value;
            int expiry;
            // keyPair.value is the remaining count: null means no count limit, a positive value
            // means some are left, and zero or a negative value means none are left.
            if (null == used) {
                expiry = 1;
            } else if (0 < used) {
                expiry = 2;
            } else {
                expiry = 3;
            }

            final LicensePeriodText dateFormatter = new LicensePeriodText(formatter, validity, keyPair, expiry);

            // Both unlimited shows the never-expire text. A count limit alone shows the count, and
            // a period alone shows the period. Both limited, with the period not expired and count
            // left, shows the period then the count; validity 2 or 3 with expiry 2 lands here.
            // Validity 4 or expiry 3 shows the not-effective text.
            if ((1 == validity) && (1 == expiry)) {
                messages = LicenseMessages.listOf(formatter.getString(R.string.wsdrm_typical_licenseNeverExpire));
            } else if (1 == validity) {
                messages = LicenseMessages.listOf(dateFormatter.formatCount());
            } else if (1 == expiry) {
                messages = LicenseMessages.listOf(dateFormatter.formatPeriod());
            } else if ((4 != validity) && (3 != expiry)) {
                messages = LicenseMessages.listOf(dateFormatter.formatPeriod(), dateFormatter.formatCount());
            } else {
                messages = LicenseMessages.listOf(formatter.getString(R.string.wsdrm_typical_licenseNotEffective));
            }
        }
        // The chosen messages are joined with single spaces, so a period text and a count text
        // become one line.
        final String result = TextUtils.join(" ", messages);
        return result;
    }

    /**
     * コンテンツファイルに対応するJSONファイルのパスを取得する
     * @return JSONファイルが存在しなければnull
     */
    public static String findMetadataJson(String path, String filename) {
        // 拡張子.wsdcfを除いて.jsonを付ける
        int lastIndex = filename.lastIndexOf(".wsdcf");
        // For example, path "/d" and filename "movie.wsdcf" give "/d/movie.json". The last
        // ".wsdcf" is cut even mid-name, so "a.wsdcf.bak" gives "/d/a.json". A name without it
        // keeps its full text before ".json".
        String substring = filename;
        if (-1 != lastIndex) {
            substring = substring.substring(0, lastIndex);
        }
        String jsonFilePath = path + "/" + substring + ".json";
        File jsonfile = new File(jsonFilePath);
        String results = null;
        // Only an existing file's path is returned; otherwise the result is null.
        if (jsonfile.exists()) {
            results = jsonFilePath;
        }
        return results;
    }

}

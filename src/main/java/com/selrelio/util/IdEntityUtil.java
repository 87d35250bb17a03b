/*
 * Reads and writes account rows in the server table through ServerProvider's content URI, where a
 * row is matched by user name, server URL and the p5222 port, and turns those rows into IdEntity
 * objects. Query helpers build each IdEntity column by column and close their cursors before
 * returning. Update and delete helpers return the provider's row count or a boolean. Deleting an
 * account also removes its roster, work and chat rows; if it was a main account, every
 * main_running flag is cleared, another main row is promoted through getFristMainIdEntity and
 * changeMainServer, and the listener in dataChange is notified. Other methods wipe all tables and
 * preferences, write a QR-code backup image of an account, and insert a new account together with
 * its built-in roster entries.
 */
package com.selrelio.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.galrivex.app.zxing.encoding.EncodingHandler;
import com.galrivex.app.zxing.encoding.QRCodeVerify;
import com.selrelio.app.XXApp;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.FileProvider;
import com.selrelio.db.NoteProvider;
import com.selrelio.db.NotesubProvider;
import com.selrelio.db.RosterProvider;
import com.selrelio.db.ServerProvider;
import com.selrelio.db.WorkProvider;
import com.selrelio.db.WorkUserProvider;
import com.selrelio.service.DataBaseDeleteUserListener;
import com.selrelio.service.XXService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IdEntityUtil {
    private static final String TAG = "IdEntityUtil";
    /**
     * These four constants are used by addBarInfo as the alias and as the local part of the jid
     * for the four built-in roster rows it inserts for a main account.
     */
    public static final String NEW_FRIEND = "新的朋友";
    public static final String MASS_MESSAGE = "消息群发";
    public static final String MEETING_ROOM = "会议室";
    public static final String KEY_ERR = "KEY错误";

    /**
     * Static listener that setDataChange stores and deleteInfoByIdEntity calls after its deletes.
     * When it is null, nobody is told about a deletion. Because it is a single static slot, a
     * second setDataChange call replaces the first listener.
     */
    public static DataBaseDeleteUserListener dataChange;

    /**
     * Reads the roster nickname and alias for this jid and port, then lets getShowName choose
     * which one to display.
     */
    public static String getdisplayNameByJid(ContentResolver mContentResolver,
                                             String jid, int port) {
        //第一步 获取 昵称和别名
        String nick = RosterProvider.getNickName(mContentResolver, jid, port);
        String alias = RosterProvider.getAlias(mContentResolver, jid, port);
        return getShowName(alias, nick, jid);
    }

    /**
     * 根据 别名 昵称 jid显示名称
     *
     * @param alias
     * @param nick
     * @param jid
     * @return
     */
    public static String getShowName(String alias, String nick, String jid) {
        // The preference order is alias, then nickname, then the jid itself. A candidate is
        // skipped when it is empty or equal to the jid, and the winner is cut at its first '@'.
        // Example: alias "", nick "bob@host" and jid "u1@host" give "bob"; with both alias and
        // nick empty the result is "u1".
        String db_name = jid;
        if (!TextUtils.isEmpty(alias) && !alias.equals(jid)) {
            db_name = alias;
            db_name = db_name.split("@")[0];
            return db_name;
        }
        if (!TextUtils.isEmpty(nick) && !nick.equals(jid)) {
            db_name = nick;
            db_name = db_name.split("@")[0];
            return db_name;
        }
        // This is reached only when neither alias nor nickname is usable. jid must then be
        // non-null, because split is called on it directly.
        db_name = db_name.split("@")[0];
        return db_name;
    }

    /**
     * 返回所有的 用户 * 错误已经被忽略
     */
    public static List<IdEntity> getIdEntityAllIgnoreErr(ContentResolver mContentResolver) {
        List<IdEntity> all = new ArrayList<IdEntity>();
        // There is no selection, so rows with an empty password and any status are included. The
        // only difference from getIdEntityAll is that password filter. Ordering by main_server
        // DESC puts main_server = 1 rows before the others.
        Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI, null, null, null, "main_server DESC");
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
            String pwd = cursor.getString(cursor.getColumnIndexOrThrow("user_password"));
            String serverUrl = cursor.getString(cursor
                    .getColumnIndexOrThrow("server_url"));
            String serverName = cursor.getString(cursor
                    .getColumnIndexOrThrow("server_name"));
            int main = cursor.getInt(cursor.getColumnIndexOrThrow("main_server"));
            int running = cursor.getInt(cursor.getColumnIndexOrThrow("main_running"));
            int status = cursor.getInt(cursor
                    .getColumnIndexOrThrow("status"));
            int p5222 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p5222"));
            int p7777 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p7777"));
            int p9090 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p9090"));
            // The ten-argument constructor carries status and server_name. The eight-argument form
            // used by getServers and isLoginInServer leaves them out.
            IdEntity entity = new IdEntity(name, pwd, serverUrl, (main), running, status, p5222, p7777, p9090, serverName);
            all.add(entity);
        }
        cursor.close();
        return all;
    }

    /**
     * 如果 取到空值 或者 状态为1（） 则表示 没有 管理员 * 有效返回true ,无效返回false
     *
     * @return
     */
    public static boolean isAdminUser(ContentResolver mContentResolver) {
        // Returns true only when a main, running account exists and its status is anything other
        // than 1. Example: status 0 gives true, status 1 gives false, and no main running row
        // gives false.
        boolean result = false;
        IdEntity temp = getLoginedMainIdEntity(mContentResolver);
        if (temp != null) {
            result = temp.getStatus() == 1 ? false : true;
        }
        return result;
    }

    /**
     * 返回所有有密码的 用户
     */
    public static List<IdEntity> getIdEntityAll(ContentResolver mContentResolver) {
        List<IdEntity> all = new ArrayList<IdEntity>();
        // In SQL a comparison with NULL is not true, so rows whose password is NULL are excluded
        // along with rows whose password is empty text.
        Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI, null, "user_password <> ''", null, "main_server DESC");
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
            String pwd = cursor.getString(cursor.getColumnIndexOrThrow("user_password"));
            String serverUrl = cursor.getString(cursor
                    .getColumnIndexOrThrow("server_url"));
            String serverName = cursor.getString(cursor
                    .getColumnIndexOrThrow("server_name"));
            int main = cursor.getInt(cursor.getColumnIndexOrThrow("main_server"));
            int running = cursor.getInt(cursor.getColumnIndexOrThrow("main_running"));
            int status = cursor.getInt(cursor
                    .getColumnIndexOrThrow("status"));
            int p5222 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p5222"));
            int p7777 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p7777"));
            int p9090 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p9090"));
            IdEntity entity = new IdEntity(name, pwd, serverUrl, (main), running, status, p5222, p7777, p9090, serverName);
            all.add(entity);
        }
        cursor.close();
        return all;
    }

    /**
     * 返回所有有密码的 非主服务 用户
     */
    public static List<IdEntity> getIdEntitySubs(ContentResolver mContentResolver) {
        List<IdEntity> all = new ArrayList<IdEntity>();
        // Adding main_server = 0 means every returned row is a secondary account. The main_server
        // DESC ordering therefore has no effect, since all rows share the same value.
        Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI, null, "user_password <> '' and main_server = 0", null, "main_server DESC");
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
            String pwd = cursor.getString(cursor.getColumnIndexOrThrow("user_password"));
            String serverUrl = cursor.getString(cursor
                    .getColumnIndexOrThrow("server_url"));
            String serverName = cursor.getString(cursor
                    .getColumnIndexOrThrow("server_name"));
            int main = cursor.getInt(cursor.getColumnIndexOrThrow("main_server"));
            int running = cursor.getInt(cursor.getColumnIndexOrThrow("main_running"));
            int status = cursor.getInt(cursor
                    .getColumnIndexOrThrow("status"));
            int p5222 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p5222"));
            int p7777 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p7777"));
            int p9090 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p9090"));
            IdEntity entity = new IdEntity(name, pwd, serverUrl, (main), running, status, p5222, p7777, p9090, serverName);
            all.add(entity);
        }
        cursor.close();
        return all;
    }

    /**
     * 改变用户 昵称
     */
    public static int changeNickName(ContentResolver mContentResolver,
                                     IdEntity entity, String nickName) {
        // Rows are matched by user name, server URL and port. The port is concatenated into the
        // where text, while name and URL go through selection arguments. The in-memory entity is
        // updated only when exactly one row changed; with zero or several matches the caller gets
        // the count but the entity keeps its old nickname.
        ContentValues cv = new ContentValues();
        cv.put("nick_name", nickName);
        String where = "user_name = ? and server_url = ? and p5222 = " + entity.getP5222();
        // String.valueOf turns a null name or URL into the four-character text "null", which is
        // then compared against the stored columns.
        String[] selectionArgs = new String[]{String.valueOf(entity.getName()), String.valueOf(entity.getServerUrl())};
        int b = mContentResolver.update(ServerProvider.CONTENT_URI, cv, where, selectionArgs);
        if (b == 1) {
            entity.setNickName(nickName);
        }
        return b;
    }

    /**
     * 重张时 先 获取保存用户 昵称
     */
    public static void saveSelfNickName(XXService service, IdEntity entity) {
        // Reads the stored nickname for this account. Only if it is missing or empty does the
        // method ask the service for the nickname of entity.getNameServer(), then write it back
        // and log whether exactly one row changed.
        ContentResolver mContentResolver = service.getContentResolver();
        String nick_name = null;
        String where = "user_name = ? and server_url = ? and p5222 = " + entity.getP5222();
        String[] selectionArgs = new String[]{String.valueOf(entity.getName()), String.valueOf(entity.getServerUrl())};
        Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI, new String[]{"nick_name"},
                where, selectionArgs, null);
        // A stored nickname is used only when the match is unique. With zero or several matching
        // rows, nick_name stays null and the service is asked instead.
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
            nick_name = cursor.getString(cursor
                    .getColumnIndexOrThrow("nick_name"));
        }
        cursor.close();
        if (TextUtils.isEmpty(nick_name)) {
            nick_name = service.getNickName(entity.getNameServer());
            ContentValues cv = new ContentValues();
            cv.put("nick_name", nick_name);
            int b = mContentResolver.update(ServerProvider.CONTENT_URI, cv, where, selectionArgs);
            if (b == 1) {
                Log.d(TAG, "已保存  " + entity.getName() + " 的昵称：" + nick_name);
            } else {
                Log.e(TAG, "保存  " + entity.getName() + " 的昵称：" + nick_name + " 失败！");
            }
        }
    }

    /**
     * 通过 存储服务地址与 端口 号 返回 IdEntity
     */
    public static IdEntity getIdEntityByServerPort(ContentResolver mContentResolver, String server_url, int port) {
        // Matches on server URL and port only, not on user name. When several accounts share them,
        // each pass overwrites tEntity, so the last row read is returned. The result is null when
        // nothing matches.
        IdEntity tEntity = null;
        Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI, null,
                "server_url = ? and p5222 = ? ", new String[]{server_url, port + ""}, null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
            String pwd = cursor.getString(cursor.getColumnIndexOrThrow("user_password"));
            String serverUrl = cursor.getString(cursor
                    .getColumnIndexOrThrow("server_url"));
            String serverName = cursor.getString(cursor
                    .getColumnIndexOrThrow("server_name"));
            int main = cursor.getInt(cursor.getColumnIndexOrThrow("main_server"));
            int main_running = cursor.getInt(cursor.getColumnIndexOrThrow("main_running"));
            int p5222 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p5222"));
            int p7777 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p7777"));
            int p9090 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p9090"));
            int status = cursor.getInt(cursor
                    .getColumnIndexOrThrow("status"));
            tEntity = new IdEntity(name, pwd, serverUrl, (main), main_running, status, p5222, p7777, p9090, serverName);
        }
        cursor.close();
        return tEntity;
    }

    /*
    * 从备份恢复已经报备的用户信息
    */
    public static List<IdEntity> getLogined(ContentResolver mContentResolver, List<IdEntity> user_inbackup) {
        // For each backed-up entity, isLoginInServer looks for another account on the same server
        // and port, and every hit is collected. An empty result, including the case of a null
        // input list, is returned as null, so callers must test for null rather than for size
        // zero.
        List<IdEntity> name_inbackup = new ArrayList<IdEntity>();
        if (user_inbackup != null) {
            for (IdEntity entity : user_inbackup) {
                IdEntity temp = isLoginInServer(mContentResolver, entity);
                if (temp != null) {
                    name_inbackup.add(temp);
                }
            }
        }
        if (name_inbackup.size() == 0) {
            name_inbackup = null;
        }
        return name_inbackup;
    }

    /**
     * 备份中已登录的用户  有为IdEntity，无为null
     */
    public static IdEntity isLoginInServer(ContentResolver mContentResolver, IdEntity entity) {
        // Looks for a row on the same server URL and port whose user name differs from entity's.
        // The first such row is returned through the eight-argument constructor, so status and
        // server name are not read. Any exception from the query or a column lookup is swallowed
        // and null is returned.
        IdEntity myEntityName = null;
        try {
            Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI, null,
                    "server_url = ? and p5222 = ? and user_name <> ? ", new String[]{entity.getServerUrl(), entity.getP5222() + "", entity.getName()}, null);
            if (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
                String pwd = cursor.getString(cursor.getColumnIndexOrThrow("user_password"));
                String serverUrl = cursor.getString(cursor
                        .getColumnIndexOrThrow("server_url"));
                int main = cursor.getInt(cursor.getColumnIndexOrThrow("main_server"));
                int main_running = cursor.getInt(cursor.getColumnIndexOrThrow("main_running"));
                int p5222 = cursor.getInt(cursor
                        .getColumnIndexOrThrow("p5222"));
                int p7777 = cursor.getInt(cursor
                        .getColumnIndexOrThrow("p7777"));
                int p9090 = cursor.getInt(cursor
                        .getColumnIndexOrThrow("p9090"));
                myEntityName = new IdEntity(name, pwd, serverUrl, (main), main_running, p5222, p7777, p9090);
            }
            cursor.close();
        } catch (Exception e) {
        }
        return myEntityName;
    }

    /**
     * 清除用户密码 * 成功：返回1 ，失败 0；
     */
    public static int clearPwdByIdEntity(ContentResolver mContentResolver,
                                         IdEntity entity) {
        // The password is set to empty text and the row is kept. After this the account still
        // appears in getIdEntityAllIgnoreErr, drops out of getIdEntityAll and getIdEntitySubs, and
        // isUnLogined reports true for it. A null resolver returns 0 without touching the table.
        int i = 0;
        if (mContentResolver != null) {
            ContentValues values = new ContentValues();
            values.put("user_password", "");
            i = mContentResolver.update(ServerProvider.CONTENT_URI, values,
                    "server_url = ? and user_name = ? and p5222 = ?",
                    new String[]{entity.getServerUrl(), entity.getName(), entity.getP5222() + ""});
        }
        return i;
    }

    /**
     * 修改用户状态
     */
    public static int changeUserState(ContentResolver mContentResolver,
                                      IdEntity entity, int status) {
        // Returns the number of rows changed. Any exception, including the NullPointerException
        // raised by a null entity inside the try block, leaves count at 0.
        int count = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("status", status);
            String where = "user_name = ? and server_url = ? and p5222 = ?";
            String[] selectionArgs = new String[]{entity.getName(), entity.getServerUrl(), entity.getP5222() + ""};
            count = mContentResolver.update(ServerProvider.CONTENT_URI, values,
                    where, selectionArgs);
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * 根据IdEntity 查看密码 * @return null没有记录，""没有密码
     */
    public static String getPwdByIdEntity(ContentResolver mContentResolver,
                                          IdEntity entity) {
        // Returns null when no row matches and "" when the password has been cleared. If several
        // rows match, the password of the first one is returned.
        String result = null;
        String where = "user_name = ? and server_url = ? and p5222 = " + entity.getP5222();
        String[] selectionArgs = new String[]{String.valueOf(entity.getName()), String.valueOf(entity.getServerUrl())};
        Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI, null,
                where, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndexOrThrow("user_password"));
        }
        cursor.close();
        return result;
    }

    /**
     * 还没登录和没有密码都返回true
     *
     * @param mContentResolver
     * @param entity
     * @return
     */
    public static boolean isUnLogined(ContentResolver mContentResolver,
                                       IdEntity entity) {
        // status starts at -1 so that a missing row fails the status test. Examples: no row gives
        // true; password "abc" with status 0 gives false; password "abc" with status 1 gives true.
        // Only a non-empty password together with a status of exactly 0 counts as logged in.
        String result = null;
        int status = -1;
        String where = "user_name = ? and server_url = ? and p5222 = " + entity.getP5222();
        String[] selectionArgs = new String[]{String.valueOf(entity.getName()), String.valueOf(entity.getServerUrl())};
        Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI, null,
                where, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndexOrThrow("user_password"));
            status = cursor.getInt(cursor
                    .getColumnIndexOrThrow("status"));
        }

        cursor.close();
        return TextUtils.isEmpty(result) || status != 0;
    }

    /**
     * 返回 服务器ID 相对应的服务名称
     */
    public static String getServerNameByServerId(ContentResolver mContentResolver,
                                                 String serverId) {
        // Returns "" rather than null when no row has this server_id. server_id values are built
        // by addServerToDB as url@port, for example host@5222.
        String serverName = "";
        String where = "server_id = ?";
        Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI,
                null, where, new String[]{String.valueOf(serverId)}, null);
        if (cursor != null && cursor.moveToFirst()) {
            serverName = cursor.getString(cursor.getColumnIndexOrThrow("server_name"));
        }
        cursor.close();
        return serverName;
    }

    /**
     * 返回服务器设备 * @return List<IdEntity> 不重复
     */
    public static List<IdEntity> getServers(ContentResolver mContentResolver) {
        // Duplicates are removed by a HashSet, so uniqueness is decided by IdEntity's equals and
        // hashCode. The returned list follows the set's iteration order, not the row order.
        Set<IdEntity> behavior = new HashSet<IdEntity>();
        Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI,
                null, null, null, null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
            String pwd = cursor.getString(cursor.getColumnIndexOrThrow("user_password"));
            String serverUrl = cursor.getString(cursor
                    .getColumnIndexOrThrow("server_url"));
            int main = cursor.getInt(cursor.getColumnIndexOrThrow("main_server"));
            int main_running = cursor.getInt(cursor.getColumnIndexOrThrow("main_running"));
            int p5222 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p5222"));
            int p7777 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p7777"));
            int p9090 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p9090"));
            behavior.add(new IdEntity(name, pwd, serverUrl, (main), main_running, p5222, p7777, p9090));
        }
        cursor.close();
        return new ArrayList<IdEntity>(behavior);
    }

    public static String showCursor(Cursor cursor) {
        // A null cursor gives "". Otherwise every row becomes "name = value," pairs, with each
        // column read as a string and one line per row.
        String result = "";
        if (cursor != null) {
            String[] projection = new String[cursor.getColumnCount()];
            {
                for (int h = 0; h < projection.length; h++) {
                    projection[h] = cursor.getColumnName(h);
                }

            }
            // The cursor is rewound before the loop and again after it. This leaves the caller's
            // cursor positioned before the first row, whatever its position on entry.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                result += ("记录：");
                for (int i = 0; i < projection.length; i++) {
                    result += (projection[i] + " = " + cursor.getString(cursor
                            .getColumnIndexOrThrow(projection[i])) + ",");
                }
                result += "\n";
            }
            cursor.moveToPosition(-1);
        }
        return result;
    }

    /**
     * 更新用户密码
     */
    public static boolean updatePwd(ContentResolver mContentResolver,
                                    IdEntity entity) {
        // Unlike most methods here, this one matches by server_id, which addServerToDB sets to
        // url@port. Every account sharing that server and port therefore receives the same
        // password. Returns true if any row changed.
        ContentValues values = new ContentValues();
        values.put("user_password", entity.getPwd());
        String where = "server_id = ? ";
        String[] selectionArgs = new String[]{entity.getServerId()};
        int count = mContentResolver.update(
                ServerProvider.CONTENT_URI, values, where, selectionArgs);
        return count > 0 ? true : false;
    }

    /**
     * 更新服务地址名称
     */
    public static boolean updateServerName(ContentResolver mContentResolver,
                                           String serverId, String serverName) {
        // Also keyed by server_id, so every account on that server and port is renamed. The row
        // count is written to the log at error level.
        ContentValues values = new ContentValues();
        values.put("server_name", serverName);
        String where = "server_id = ?";
        String[] selectionArgs = new String[]{serverId};
        int count = mContentResolver.update(ServerProvider.CONTENT_URI, values,
                where, selectionArgs);
        Log.e(TAG, "Modify the " + serverId + " server name , count = "
                + count);
        return count > 0 ? true : false;
    }

    /**
     * 是否有已经登陆成功的主设备
     */
    public static boolean hasMyDevice(ContentResolver mContentResolver) {
        // True exactly when getLoginedMainIdEntity finds a row with both main_server = 1 and
        // main_running = 1.
        boolean result = false;
        IdEntity entity = getLoginedMainIdEntity(mContentResolver);
        result = entity != null ? true : false;
        return result;
    }

    /**
     * 返回已经登陆成功的主设备 * @return 没有时返回null
     */
    public static IdEntity getLoginedMainIdEntity(ContentResolver mContentResolver) {
        // Stays null, and is returned as null, when no row has both flags set.
        IdEntity entity = null;
        Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI, null,
                "main_server = 1 and main_running = 1", null, null);
        // When several rows are main and running, the loop keeps the last one read. The cursor is
        // closed on both branches.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
                String pwd = cursor.getString(cursor.getColumnIndexOrThrow("user_password"));
                String serverUrl = cursor.getString(cursor
                        .getColumnIndexOrThrow("server_url"));
                String serverName = cursor.getString(cursor
                        .getColumnIndexOrThrow("server_name"));
                int main = cursor.getInt(cursor.getColumnIndexOrThrow("main_server"));
                int running = cursor.getInt(cursor.getColumnIndexOrThrow("main_running"));
                int status = cursor.getInt(cursor
                        .getColumnIndexOrThrow("status"));
                int p5222 = cursor.getInt(cursor
                        .getColumnIndexOrThrow("p5222"));
                int p7777 = cursor.getInt(cursor
                        .getColumnIndexOrThrow("p7777"));
                int p9090 = cursor.getInt(cursor
                        .getColumnIndexOrThrow("p9090"));
                entity = new IdEntity(name, pwd, serverUrl, (main), running, status, p5222, p7777, p9090, serverName);
            }
            cursor.close();
            return entity;
        } else {
            cursor.close();
            return entity;
        }
    }

    /**
     * 返回所有的主服务 用户
     */
    public static List<IdEntity> getMainIdEntitys(ContentResolver mContentResolver) {
        // Returns every main_server = 1 row regardless of main_running, password or status. The
        // list is empty when there are none.
        List<IdEntity> entities = new ArrayList<IdEntity>();
        Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI, null,
                "main_server = 1", null, null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
            String pwd = cursor.getString(cursor.getColumnIndexOrThrow("user_password"));
            String serverUrl = cursor.getString(cursor
                    .getColumnIndexOrThrow("server_url"));
            String serverName = cursor.getString(cursor
                    .getColumnIndexOrThrow("server_name"));
            int main = cursor.getInt(cursor.getColumnIndexOrThrow("main_server"));
            int running = cursor.getInt(cursor.getColumnIndexOrThrow("main_running"));
            int status = cursor.getInt(cursor
                    .getColumnIndexOrThrow("status"));
            int p5222 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p5222"));
            int p7777 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p7777"));
            int p9090 = cursor.getInt(cursor
                    .getColumnIndexOrThrow("p9090"));
            IdEntity entity = new IdEntity(name, pwd, serverUrl, (main), running, status, p5222, p7777, p9090, serverName);
            entities.add(entity);
        }
        cursor.close();
        return entities;
    }


    /**
     * 用户数量
     */
    public static int getIdEntityCount(ContentResolver mContentResolver) {
        // The projection is the SQL aggregate count(server_id), which always yields a single row.
        // Rows whose server_id is NULL are not counted.
        int count = 0;
        Cursor msgcursor = mContentResolver
                .query(ServerProvider.CONTENT_URI,
                        new String[]{"count(server_id)"}, null,
                        null, null);
        msgcursor.moveToFirst();
        count = msgcursor.getInt(0);
        msgcursor.close();
        return count;
    }

    /**
     * 获取第一个 用户
     */
    public static IdEntity getFristMainIdEntity(ContentResolver mContentResolver) {
        IdEntity entity = null;
        // Picks a main row whose server URL is not also used by any non-main row. The subquery
        // names the servers table directly instead of going through the provider URI.
        String where = "main_server = 1 and server_url not in (select server_url from servers where main_server <> 1)";
        Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI, null, where, null, null);
        // Only the first matching row is read. main_running is passed as 0 whatever the stored
        // value, and status and server name are not read. The result is null when no row
        // qualifies.
        if (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
            String pwd = cursor.getString(cursor.getColumnIndexOrThrow("user_password"));
            String server = cursor.getString(cursor.getColumnIndexOrThrow("server_url"));
            int ismain = cursor.getInt(cursor.getColumnIndexOrThrow("main_server"));
            int p5222 = cursor.getInt(cursor.getColumnIndexOrThrow("p5222"));
            int p7777 = cursor.getInt(cursor.getColumnIndexOrThrow("p7777"));
            int p9090 = cursor.getInt(cursor.getColumnIndexOrThrow("p9090"));
            entity = new IdEntity(id, pwd, server, (ismain), 0, p5222, p7777, p9090);
        }
        cursor.close();
        return entity;
    }

    /**
     * 用户或 用户关联服务器 删除改变
     */

    public static void setDataChange(DataBaseDeleteUserListener dataChange) {
        // Replaces the single static listener; passing null turns notification off.
        IdEntityUtil.dataChange = dataChange;
    }

    /**
     * 删除 用户信息
     */
    public static boolean deleteInfoByIdEntity(ContentResolver mContentResolver, IdEntity entity) {
        int count = 0;
        // The port is appended to every where clause, so each delete is confined to the entity's
        // port. This assumes getP5222 returns a number that can be placed in the SQL text.
        String port_where = " and p5222 = " + entity.getP5222();
        String server_where = "user_name = ? and server_url = ?" + port_where;
        String roster_where = "owner_jid = ?" + port_where;
        String work_where = "owner_jid = ?" + port_where;
        String chat_where = "server_name = ?" + port_where;

        // Only this count is kept. The roster, work and chat deletes run regardless of it, and
        // their counts are ignored.
        count = mContentResolver.delete(ServerProvider.CONTENT_URI, server_where,
                new String[]{String.valueOf(entity.getName()), String.valueOf(entity.getServerUrl())});
        mContentResolver.delete(RosterProvider.CONTENT_URI, roster_where,
                new String[]{String.valueOf(entity.getNameServer())});
        mContentResolver.delete(WorkProvider.CONTENT_URI, work_where,
                new String[]{String.valueOf(entity.getNameServer())});
        // Chat rows are matched by server_name and port rather than by owner. Every chat row
        // stored for that server URL and port is removed, whichever account it belongs to.
        mContentResolver.delete(ChatProvider.CONTENT_URI, chat_where,
                new String[]{String.valueOf(entity.getServerUrl())});
        // Deleting more than one server row is logged as an error, but the method still returns
        // true.
        if (count > 1) {
            Log.e("AppDebug", "移除用户的时候，删除了" + count + "个用户，请检查！");
            T.writeErrorLog_del("Remove " + count + " users");
        }
        // The test reads the main flag from the in-memory entity, not from the deleted row. If no
        // other main row qualifies, changeMainServer receives null and does nothing, leaving every
        // main_running at 0.
        if (entity.getMainServer() == 1) {
            initMainServerOther(mContentResolver);
            // changeMainServer repeats initMainServerOther when it gets a candidate. The explicit
            // call above matters when the candidate is null, because the flags are still cleared
            // then.
            changeMainServer(mContentResolver, getFristMainIdEntity(mContentResolver));
        }
        //回调
        if (dataChange != null) {
            // The listener runs after all deletes and the main-server switch, so it sees the
            // updated tables. The method returns true in every case.
            dataChange.deleteFeedback();
        }
        return true;
    }

    /**
     * 初始化主服务地址之外的 * 成功：返回 >0 ,失败0
     */
    public static int initMainServerOther(ContentResolver mContentResolver) {
        // There is no selection, so main_running is set to 0 on every row, main rows included. The
        // returned count is the number of rows in the table.
        int count = 0;
        ContentValues values = new ContentValues();
        values.put("main_running", 0);
        count = mContentResolver.update(ServerProvider.CONTENT_URI, values, null, null);
        return count;
    }

    /**
     * 修改主服务地址 * 成功：返回>0 ,失败0
     */
    public static int changeMainServer(ContentResolver mContentResolver,
                                       IdEntity entity) {
        // A null entity returns 0 with no change. Otherwise all flags are cleared first, then
        // main_running = 1 is set on every row matching the server URL and port, which can be
        // several accounts.
        int count = 0;
        if (entity != null) {
            initMainServerOther(mContentResolver);
            ContentValues values = new ContentValues();
            values.put("main_running", 1);
            count = mContentResolver.update(ServerProvider.CONTENT_URI, values,
                    "server_url = ? and p5222 = ?", new String[]{entity.getServerUrl(), entity.getP5222() + ""});
            // The T fields are written only when at least one row was switched on.
            if (count > 0) {
                T.MAIN_SERVERNAME = entity.getServerUrl();
                T.MAIN_SERVERPORT = entity.getP5222();
            } else {
                count = 0;
            }

        }
        return count;
    }

    /**
     * 清除一个用户所有的聊天记录
     */
    public static boolean clearRecordByIdEntity(ContentResolver mContentResolver,
                                                IdEntity entity) {
        // Removes chat rows where this account is either the owner or the sender. The same
        // getNameServer value fills both placeholders. Always returns true.
        String chat_where = "owner_jid = ? or from_jid = ?";
        mContentResolver.delete(ChatProvider.CONTENT_URI, chat_where,
                new String[]{entity.getNameServer(), entity.getNameServer()});
        return true;
    }

    /**
     * 清除所有用户聊天记录
     */
    public static boolean clearRecordAll(ContentResolver mContentResolver) {
        // There is no selection, so every chat row of every account is deleted.
        mContentResolver.delete(ChatProvider.CONTENT_URI, null,
                null);
        return true;
    }


    /**
     * 删除 所有信息
     */
    public static boolean resetInfoAll(Context context) {
        // Deletes every row behind the eight providers, then clears the default shared
        // preferences, blanks the T server fields, deletes files through FileUtil.deleteAll, and
        // sets XXApp.isServerSignIn to false. Always returns true.
        ContentResolver mContentResolver = context.getContentResolver();
        mContentResolver.delete(ChatProvider.CONTENT_URI, null, null);
        mContentResolver.delete(FileProvider.CONTENT_URI, null, null);
        mContentResolver.delete(NoteProvider.CONTENT_URI, null, null);
        mContentResolver.delete(NotesubProvider.CONTENT_URI, null, null);
        mContentResolver.delete(RosterProvider.CONTENT_URI, null, null);
        mContentResolver.delete(ServerProvider.CONTENT_URI, null, null);
        mContentResolver.delete(WorkProvider.CONTENT_URI, null, null);
        mContentResolver.delete(WorkUserProvider.CONTENT_URI, null, null);

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        PreferenceUtils.clearPreference(context, settings);

        T.OPENFIRE_SERVERNAME = "";
        T.SERVER_PORT_5222 = "";
        T.OPENFIRE_SERVERNAME_ID = "";
        FileUtil.deleteAll();
        XXApp.isServerSignIn = false;
        return true;
    }

    /**
     * 备份二维码到指定文件夹
     */
    public static void automaticBackupLoginUser(Context context,
                                                IdEntity entity) {
        // Backup images go into a qr subfolder of FileUtil.BACKUP_ROOT, which is created when
        // absent. If mkdirs fails, the later FileOutputStream throws FileNotFoundException, which
        // is caught and logged as a failure.
        String path = FileUtil.BACKUP_ROOT + "qr/";
        File backFile = new File(path);
        if (!backFile.exists()) {
            backFile.mkdirs();
        }
        // The payload combines the server URL, the three ports, the user name and the main flag.
        // It is passed through QRCodeVerify.EncryptionWithSXT and prefixed with a fixed address to
        // form the QR content.
        String info = "SXT/001/02/" + entity.getServerUrl() + "@"
                + entity.getP5222() + "@" + entity.getP7777() + "@"
                + entity.getP9090() + "/key/"
                + entity.getName() + "/"
                + entity.getMainServer();
        String content = "http://download.example/download/?"
                + QRCodeVerify.EncryptionWithSXT(info);
        File file = new File(path + entity.getName() + "_" + entity.getServerUrl() + "_" + entity.getP5222() + ".png");
        // An older backup for the same name, URL and port is removed first, so the new image
        // replaces it.
        if (file.exists()) {
            file.delete();
        }

        DateFormat FileNameSDF = new SimpleDateFormat("yy-MM-dd HH-mm");
        String date = FileNameSDF.format(new Date());
        String fileName = "帐号," + entity.getName() + "_" + date + " 服务器," + entity.getServerName();
        // The same QR content is also saved as text, under a name that combines the account, a
        // timestamp from the pattern above and the server name.
        FileUtil.saveTextCode(fileName, content);
        String codepath = new File(Environment.getExternalStorageDirectory(),
                "/imoveim/t.png").getAbsolutePath();

        // The intermediate 500 by 500 QR image always goes to one fixed path under external
        // storage and is overwritten on each call. A false result skips decoding and logs a
        // failure.
        boolean b = EncodingHandler.createQRImage(content, 500, 500, null,
                codepath);
        if (b == true) {
            Bitmap bm = BitmapFactory.decodeFile(codepath);
            // The decoded bitmap gets the user name and server name drawn onto it before being
            // written as PNG under the name_url_port file.
            bm = EncodingHandler.addBackupDescribe(context, bm,
                    entity.getName(), entity.getServerName());
            try {
                // Success is logged only when compress returns true. A false return logs nothing,
                // and only FileNotFoundException is caught here.
                if (bm.compress(Bitmap.CompressFormat.PNG, 100,
                        new FileOutputStream(file))) {
                	T.writeErrorLog_del("Automatic Backup succeed, name:" + entity.getName() + ",server:" + entity.getServerUrl());
                }
            } catch (FileNotFoundException e) {
            	T.writeErrorLog_del("Automatic Backup failed, name:" + entity.getName() + ",server:" + entity.getServerUrl());
                e.printStackTrace();
            }
        } else {
        	T.writeErrorLog_del("Automatic Backup failed, name:" + entity.getName() + ",server:" + entity.getServerUrl());
        }
    }

    /**
     * 增加服务地址，添加自带 联系人
     */
    public static void addBarInfo(ContentResolver mContentResolver,
                                  String username, String serverid, String password,
                                  int main_server, int main_running, int p5222, int p7777, int p9090,
                                  String nickName, String serverName, int status) {
        // For a main account, serverid and the port are recorded in T before anything is inserted.
        if (main_server == 1) {
            T.MAIN_SERVERNAME = serverid;
            T.MAIN_SERVERPORT = p5222;
        }
        // Builds four roster rows owned by username. Each has jid constant@serverid and
        // jid_and_port constant@serverid@port, and they differ by my_jid and startchat values 0 to
        // 3. The first three use Subscription headbar and the last uses chat_banner.
        if (main_server == 1) {
            // 添加 到要聊天的 好友
            ContentValues[] cvs = new ContentValues[4];
            // i indexes the four-slot array and reaches 4 after the last row, so adding a fifth
            // row needs a larger array.
            int i = 0;
            String startChat1 = NEW_FRIEND;
            ContentValues contentValues3 = new ContentValues();
            contentValues3.put("alias", startChat1);
            contentValues3.put("jid", startChat1 + "@" + serverid);
            contentValues3.put("jid_and_port", startChat1 + "@" + serverid + "@" + p5222);
            contentValues3.put("status_mode", 0);
            contentValues3.put("status_message", "");
            contentValues3.put("roster_group", "");
            contentValues3.put("my_jid", 0);
            contentValues3.put("Subscription", "headbar");
            contentValues3.put("startchat", "0");
            contentValues3.put("owner_jid", username);
            contentValues3.put("p5222", p5222);
            cvs[i++] = contentValues3;


            startChat1 = MASS_MESSAGE;
            contentValues3 = new ContentValues();
            contentValues3.put("alias", startChat1);
            contentValues3.put("jid", startChat1 + "@" + serverid);
            contentValues3.put("jid_and_port", startChat1 + "@" + serverid + "@" + p5222);
            contentValues3.put("status_mode", 0);
            contentValues3.put("status_message", "");
            contentValues3.put("roster_group", "");
            contentValues3.put("my_jid", 1);
            contentValues3.put("Subscription", "headbar");
            contentValues3.put("startchat", "1");
            contentValues3.put("owner_jid", username);
            contentValues3.put("p5222", p5222);
            cvs[i++] = contentValues3;
            startChat1 = MEETING_ROOM;
            contentValues3 = new ContentValues();
            contentValues3.put("alias", startChat1);
            contentValues3.put("jid", startChat1 + "@" + serverid);
            contentValues3.put("jid_and_port", startChat1 + "@" + serverid + "@" + p5222);
            contentValues3.put("status_mode", 0);
            contentValues3.put("status_message", "");
            contentValues3.put("roster_group", "");
            contentValues3.put("my_jid", 2);
            contentValues3.put("Subscription", "headbar");
            contentValues3.put("startchat", "2");
            contentValues3.put("owner_jid", username);
            contentValues3.put("p5222", p5222);
            cvs[i++] = contentValues3;


            startChat1 = KEY_ERR;
            contentValues3 = new ContentValues();
            contentValues3.put("alias", startChat1);
            contentValues3.put("jid", startChat1 + "@" + serverid);
            contentValues3.put("jid_and_port", startChat1 + "@" + serverid + "@" + p5222);
            contentValues3.put("status_mode", 0);
            contentValues3.put("status_message", "");
            contentValues3.put("roster_group", "");
            contentValues3.put("my_jid", 3);
            contentValues3.put("Subscription", "chat_banner");
            contentValues3.put("startchat", "3");
            contentValues3.put("owner_jid", username);
            contentValues3.put("p5222", p5222);
            cvs[i++] = contentValues3;

            mContentResolver
                    .bulkInsert(RosterProvider.CONTENT_URI, cvs);
            // This check runs after bulkInsert. With an empty or null serverid the roster rows,
            // whose jids end in "@" or "@null", are already written, and only the server row is
            // skipped.
            if (serverid == null || serverid.length() == 0) {
                return;
            }
        }
        // server_id is built as serverid@p5222, for example host@5222, which updatePwd and
        // updateServerName later match on. connect_token is the fixed text 123 and date is the
        // current time in milliseconds. The user name keeps only the part before its first '@', so
        // alice@host is stored as alice; username must not be null.
        addServerToDB(mContentResolver, serverid + "@" + p5222, serverid, p5222, p7777,
                p9090, "123", System.currentTimeMillis(), username.split("@")[0],
                password, main_server, main_running, nickName, serverName, status);
    }

    /**
     * 增加用户到DB return 增加记录索引
     */
    private static Uri addServerToDB(ContentResolver mContentResolver,
                                     String server_id, String server_url, int p5222, int p7777, int p9090,
                                     String connect_token, long ts, String user_name, String user_password,
                                     int main_server, int main_running, String nickName, String serverName, int status) {
        // Writes every column of a new server row. A null or empty serverName is replaced by a
        // fixed placeholder label.
        ContentValues values = new ContentValues();
        values.put("server_id", server_id);
        values.put("server_url", server_url);
        values.put("p5222", p5222);
        values.put("p7777", p7777);
        values.put("p9090", p9090);
        values.put("connect_token", connect_token);
        values.put("date", ts);
        values.put("user_name", user_name);
        values.put("nick_name", nickName);
        values.put("user_password", user_password);
        values.put("main_server", main_server);
        values.put("main_running", main_running);
        values.put("server_name",
                (TextUtils.isEmpty(serverName) ? "未知服务器" : serverName));
        values.put("status", status);

        // Returns the URI of the new row from insert; addBarInfo, the only caller shown, ignores
        // it.
        Uri returnUri = mContentResolver.insert(
                ServerProvider.CONTENT_URI, values);
        return returnUri;
    }

}

/*
 * Keeps cubes and their groups in a local SQLite database named "mydb" through one shared helper.
 * onCreate builds the cube and cgroup tables. Each public method opens the database, runs one
 * insert, update, delete or query, and closes it again. The methods ending in "In" take a database
 * the caller has already opened and leave it open, so updateList and disconnectList can loop over
 * many cubes on a single connection. Cube state is stored in the connect column: 1 on insert, 0 on
 * disconnect, otherwise the view's state.
 */
package com.dalvovex.android.filllight.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalvovex.android.filllight.CustomizeView.CubeView;
import com.dalvovex.android.filllight.bean.Cube;

import java.util.ArrayList;
import java.util.List;

public class SqliteHelper extends SQLiteOpenHelper {
    private static final String TAG = "SQLite";
    /**
     * Shared instance, created on the first getInstance call.
     */
    public static SqliteHelper helper = null;
    Context context;
    public static final int VERSION = 2;

    private SqliteHelper(Context context,String name,SQLiteDatabase.CursorFactory factory,int version) {
        super(context, name, factory, version);
    }

    /**
     * Only the first call builds the helper. The context passed later is ignored, and the first
     * one is the one stored.
     */
    public static SqliteHelper getInstance(Context c){
        if (helper == null) {
            helper = new SqliteHelper(c,"mydb", null, VERSION);
            helper.context = c;
        }
        return  helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG,"create Database------------->");
        // cube rows point to their group through gid. In cgroup, gid is the key that updateGroup,
        // removeGroup and getGroupName match on, not the autoincrement id.
        db.execSQL("create table cube(id integer primary key autoincrement, name varchar(64),address varchar(128), connect int, gid long)");
        db.execSQL("create table cgroup(id integer primary key autoincrement, gid long, name varchar(128))");
    }

    /**
     * 插入新的模块，并把生成的自增ID写回对象
     */
    public void insertItem(CubeView cube){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name",      cube.getName());
        values.put("address",   cube.peri.getAddress());
        values.put("gid",       cube.gid);
        values.put("connect",   1);
        db.insert("cube", null, values);
        // last_insert_rowid is read on the same open connection as the insert, so it returns that
        // row's id. This id is written back to cube.id so that later updates and deletes can find
        // the row.
        Cursor cursor = db.rawQuery("select last_insert_rowid() as lastId", null);
        if (cursor.moveToNext())
            cube.id = cursor.getInt(cursor.getColumnIndex("lastId"));
        cursor.close();
        db.close();
    }

    /**
     * 插入新的组合的同时，插入组合名
     */
    public void insertGroup(long gid, String name){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name",      name);
        values.put("gid",       gid);
        db.insert("cgroup", null, values);
        db.close();
    }

    /**
     * 批量更新列表
     */
    public void updateList(List<CubeView> cubes){
        // One connection is opened for the whole loop and closed once at the end.
        SQLiteDatabase db = getWritableDatabase();
        for (int i = 0; i < cubes.size(); i++) {
            updateItemIn(db, cubes.get(i));
        }
        db.close();
    }

    /**
     * 普通更新
     */
    public void updateItem(CubeView cube){
        SQLiteDatabase db = getWritableDatabase();
        updateItemIn(db, cube);
        db.close();
    }

    public void updateGroup(long gId, String name){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name",name);
        values.put("gid",gId);
        // Matched by gid, so each cgroup row with that gid gets the new name.
        db.update("cgroup", values,"gid=?",new String[]{""+gId});
        db.close();
    }

    /**
     * 更新的底层逻辑实现
     */
    public void updateItemIn(SQLiteDatabase db, CubeView c){
        ContentValues values = new ContentValues();
        values.put("name",c.getName());
        // When peri is null the address column is left out, so the stored address keeps its old
        // value.
        if(c.peri != null) {
            values.put("address", c.peri.getAddress());
        }
        values.put("gid",c.gid);
        values.put("connect",c.state);
        db.update("cube", values,"id=?",new String[]{""+c.id});
    }

    public void disconnect(CubeView cube){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only the connect column changes; the name, address and gid of the row stay as they are.
        values.put("connect",0);
        db.update("cube", values,"id=?",new String[]{""+cube.id});
        db.close();
    }

    public void disconnectList(List<CubeView> cubes){
        SQLiteDatabase db = getWritableDatabase();
        for (int i = 0; i < cubes.size(); i++) {
            disconnectIn(db, cubes.get(i));
        }
        db.close();
    }

    /**
     * Like updateItemIn, this leaves the caller's database open.
     */
    public void disconnectIn(SQLiteDatabase db, CubeView c){
        ContentValues values = new ContentValues();
        values.put("connect",0);
        db.update("cube", values,"id=?",new String[]{""+c.id});
    }

    /**
     * Deletes each cube by its id on one connection. An empty list opens and closes the database
     * without deleting anything.
     */
    public void deleteItems(List<Cube> cubes){
        SQLiteDatabase db = getWritableDatabase();
        for (int i = 0; i < cubes.size(); i++) {
            db.delete("cube","id=?",new String[]{""+cubes.get(i).id});
        }
        db.close();
    }

    public void deleteItem(Cube cube){
        SQLiteDatabase db = getWritableDatabase();
        db.delete("cube","id=?",new String[]{""+cube.id});
        db.close();
    }

    public void removeGroup(long gid){
        SQLiteDatabase db = getWritableDatabase();
        // Deletes only the group's name row; cube rows that carry this gid are left in the table.
        db.delete("cgroup","gid=?",new String[]{""+gid});
        db.close();
    }

    /**
     * 按地址查询模块，未找到时返回null
     */
    public Cube getCube(String address){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("cube",new String[]{"id","name","address","gid","connect"},"address=?",new
                String[]{address},null,null,null);
        Cube cube = null;
        // Only the first matching row is read. If no row has this address, null is returned.
        if (cursor.moveToNext()){
            cube = new Cube();
            cube.gid = cursor.getLong(cursor.getColumnIndex("gid"));
            cube.id = cursor.getInt(cursor.getColumnIndex("id"));
            cube.name = cursor.getString(cursor.getColumnIndex("name"));
            cube.address = cursor.getString(cursor.getColumnIndex("address"));
            cube.connect = cursor.getInt(cursor.getColumnIndex("connect"));
        }
        cursor.close();
        db.close();
        return cube;
    }

    public List<Cube> getCubeList(){
        SQLiteDatabase db = getReadableDatabase();
        // An empty selection returns every cube row. The list is empty when the table has no rows.
        Cursor cursor = db.query("cube",new String[]{"id","name","address","gid","connect"},"",new String[]{},null,null,null);
        List<Cube> cubes = new ArrayList<>();
        while (cursor.moveToNext()){
            Cube cube = new Cube();
            cube.gid = cursor.getLong(cursor.getColumnIndex("gid"));
            cube.id = cursor.getInt(cursor.getColumnIndex("id"));
            cube.name = cursor.getString(cursor.getColumnIndex("name"));
            cube.address = cursor.getString(cursor.getColumnIndex("address"));
            cube.connect = cursor.getInt(cursor.getColumnIndex("connect"));
            cubes.add(cube);
        }
        cursor.close();
        db.close();
        return cubes;
    }

    public String getGroupName(long gid){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("cgroup",new String[]{"id","name","gid"},"gid=?",new
                String[]{""+gid},null,null,null);
        // Fixed name returned when no cgroup row has this gid.
        String name = "组合一";
        if (cursor.moveToNext()){
            name = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
        db.close();
        return name;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG,"update Database------------->");
    }

}

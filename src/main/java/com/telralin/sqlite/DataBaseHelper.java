/*
 * Maps the model classes onto four SQLite tables whose columns are all TEXT, the first listed
 * column being the primary key; the user table differs, with an integer id and a single row
 * inserted at creation. The column arrays set both the table layout and the cursor indexes the
 * converters read. Server data goes in by update first and insert only when no row matched, so
 * local fields such as progress, played flags and file paths survive a refresh. getInstance keeps
 * one helper per application context.
 */
package com.telralin.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telralin.challenge.Challenge;
import com.telralin.home.Category;
import com.telralin.play.Picture;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The game's local database: categories with their progress, the pictures of each category, the
 * one user of this device and the user's challenges. One instance serves the whole app; callers
 * use it from the UI thread and from worker threads, so every read-modify-write is synchronized.
 * All values are stored as text, the way the model classes hold them.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "telralin.db";
	/**
	 * onCreate runs only when the file is new; a higher version would make SQLiteOpenHelper call
	 * onUpgrade on existing files.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Coins of a new user: enough to try each hint once (1 + 2 + 3, the last needing more than 3)
	 * and refill lives once (3), the same as the smallest coin pack.
	 */
	private static final String STARTING_COINS = "10";
	/**
	 * Lives of a new user, as text like every stored value.
	 */
	private static final String MAX_LIVES = "5";

	private static final String TABLE_CATEGORIES = "categories";
	private static final String TABLE_PICTURES = "pictures";
	private static final String TABLE_USER = "user";
	private static final String TABLE_CHALLENGES = "challenges";

	// Column order matches the model constructors.
	private static final String[] CATEGORY_COLUMNS = { "id", "title", "parent", "status",
			"image", "difficulty_level", "no_of_wins", "score", "percentage_completed" };
	/**
	 * getPictures puts indexes 1 to 3 into the options list and passes 0 and 4 to 8 to the Picture
	 * constructor in this order.
	 */
	private static final String[] PICTURE_COLUMNS = { "id", "option_1", "option_2", "option_3",
			"correct_answer", "is_played", "path_server", "path_local", "category_id" };
	/**
	 * Read by getUser in this order; the integer id of the table is left out.
	 */
	private static final String[] USER_COLUMNS = { "facebook_id", "user_name", "lives", "coins",
			"is_user_online" };
	/**
	 * Sixteen columns, read by index 0 to 15 in getChallenges, one per Challenge constructor
	 * argument.
	 */
	private static final String[] CHALLENGE_COLUMNS = { "id", "file_path", "date_created",
			"challenge_time", "block_size", "status", "option_1", "option_2", "option_3",
			"correct_answer", "created_by", "fb_id", "user_name", "user_picture",
			"challenged_to", "accepted" };

	private static DataBaseHelper instance;
	private final Context context;

	/**
	 * The helper is bound to the application context, so any context may be passed. A new
	 * application (as each Robolectric test makes) gets a new helper.
	 */
	public static synchronized DataBaseHelper getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// Compared by identity; within one process the application context stays the same object,
		// so normally one helper is built.
		if (instance == null || instance.context != appContext) {
			instance = new DataBaseHelper(appContext);
		}
		return instance;
	}

	private DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Called from the first getReadableDatabase or getWritableDatabase on a new file, so tables
	 * and the user row exist before any query.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTable(TABLE_CATEGORIES, CATEGORY_COLUMNS));
		db.execSQL(createTable(TABLE_PICTURES, PICTURE_COLUMNS));
		db.execSQL(createTable(TABLE_CHALLENGES, CHALLENGE_COLUMNS));
		// Written by hand because its key is an integer id, not the first column that createTable
		// would make the key.
		db.execSQL("CREATE TABLE " + TABLE_USER + " (id INTEGER PRIMARY KEY, facebook_id TEXT,"
				+ " user_name TEXT, lives TEXT, coins TEXT, is_user_online TEXT)");

		// The one user row: not logged in, full lives.
		ContentValues values = new ContentValues();
		// The single row: every user update has no where clause and so changes it, and getUser
		// reads it with moveToFirst.
		values.put("id", 1);
		values.put("facebook_id", "");
		values.put("user_name", "");
		values.put("lives", MAX_LIVES);
		values.put("coins", STARTING_COINS);
		values.put("is_user_online", "false");
		db.insert(TABLE_USER, null, values);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}

	/** Text columns with the first one as primary key. */
	private static String createTable(String table, String[] columns) {
		// For example ("pictures", {"id", "option_1"}) gives CREATE TABLE pictures (id TEXT
		// PRIMARY KEY, option_1 TEXT); an empty array throws on columns[0].
		StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (" + columns[0]
				+ " TEXT PRIMARY KEY");
		for (int i = 1; i < columns.length; i++) {
			sql.append(", ").append(columns[i]).append(" TEXT");
		}
		return sql.append(")").toString();
	}

	/************************ categories ************************/

	/**
	 * Drops the categories the server no longer serves and refreshes title, parent, status and
	 * image of the others. Progress is left alone; new categories come with addCategories.
	 */
	public synchronized void syncCategoriesWithServer(ArrayList<Category> categories) {
		// Collected first so the delete pass needs one set lookup per stored row.
		HashSet<String> servedIds = new HashSet<String>();
		for (Category category : categories) {
			servedIds.add(category.getCategoryId());
		}
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Ids are copied out and the cursor closed before any delete, so no row is removed
			// under an open cursor.
			Cursor cursor = db.query(TABLE_CATEGORIES, new String[] { "id" }, null, null, null,
					null, null);
			ArrayList<String> storedIds = new ArrayList<String>();
			while (cursor.moveToNext()) {
				storedIds.add(cursor.getString(0));
			}
			cursor.close();
			// An empty server list deletes every stored category.
			for (String id : storedIds) {
				if (!servedIds.contains(id)) {
					db.delete(TABLE_CATEGORIES, "id = ?", new String[] { id });
				}
			}
			// An id with no stored row updates nothing here.
			for (Category category : categories) {
				db.update(TABLE_CATEGORIES, categoryValues(category), "id = ?",
						new String[] { category.getCategoryId() });
			}
			// Without this call endTransaction rolls everything back, so an exception in any step
			// leaves the table as it was.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Inserts the categories not stored yet; stored ones keep their progress. */
	public synchronized void addCategories(ArrayList<Category> categories) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Category category : categories) {
				ContentValues values = categoryValues(category);
				// The given progress is written only into new rows: CONFLICT_IGNORE drops the
				// whole insert when the id already exists.
				values.put("id", category.getCategoryId());
				values.put("difficulty_level", category.getDifficultyLevel());
				values.put("no_of_wins", category.getNoOfWins());
				values.put("score", category.getScore());
				values.put("percentage_completed", category.getPercentageCompleted());
				db.insertWithOnConflict(TABLE_CATEGORIES, null, values,
						SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** What the server tells of a category: title, parent, status and image. */
	private static ContentValues categoryValues(Category category) {
		// Leaves out id and progress, so the same values serve the sync update and, extended, the
		// insert.
		ContentValues values = new ContentValues();
		values.put("title", category.getCategoryTitle());
		values.put("parent", category.getCategoryParent());
		values.put("status", category.getStatus());
		values.put("image", category.getImage());
		return values;
	}

	/** The top-level categories (parent "0"), in the order the server first sent them. */
	public ArrayList<Category> getAllCategories() {
		return getAllSubCatsForCat("0");
	}

	public ArrayList<Category> getAllSubCatsForCat(String parentId) {
		Cursor cursor = getReadableDatabase().query(TABLE_CATEGORIES, CATEGORY_COLUMNS,
				"parent = ?", new String[] { parentId }, null, null, "rowid");
		ArrayList<Category> categories = new ArrayList<Category>();
		while (cursor.moveToNext()) {
			categories.add(toCategory(cursor));
		}
		cursor.close();
		return categories;
	}

	/** The stored category, or null when there is none with this id. */
	public Category getCategory(String categoryId) {
		Cursor cursor = getReadableDatabase().query(TABLE_CATEGORIES, CATEGORY_COLUMNS,
				"id = ?", new String[] { categoryId }, null, null, null);
		// id is the primary key, so there is at most one row.
		Category category = cursor.moveToFirst() ? toCategory(cursor) : null;
		cursor.close();
		return category;
	}

	/**
	 * Writes the four progress columns from the object; other columns stay, and an unknown id
	 * changes nothing.
	 */
	public void updateStageWin(Category category) {
		ContentValues values = new ContentValues();
		values.put("score", category.getScore());
		values.put("difficulty_level", category.getDifficultyLevel());
		values.put("no_of_wins", category.getNoOfWins());
		values.put("percentage_completed", category.getPercentageCompleted());
		getWritableDatabase().update(TABLE_CATEGORIES, values, "id = ?",
				new String[] { category.getCategoryId() });
	}

	/** Sets a category's percentage, as given (a parent's may be a fraction such as "0.75"). */
	public void catPercentage(String categoryId, String percentage) {
		ContentValues values = new ContentValues();
		values.put("percentage_completed", percentage);
		getWritableDatabase().update(TABLE_CATEGORIES, values, "id = ?",
				new String[] { categoryId });
	}

	/** Clears the category's progress and marks all its pictures unplayed. */
	public synchronized void resetCategory(Category category) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			String[] id = { category.getCategoryId() };
			// One transaction, so a category is never reset while its pictures still count as
			// played.
			db.update(TABLE_CATEGORIES, resetProgressValues(), "id = ?", id);
			db.update(TABLE_PICTURES, unplayedValues(), "category_id = ?", id);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Progress of a fresh category: level 1, nothing won, scored or completed.
	 */
	private static ContentValues resetProgressValues() {
		ContentValues values = new ContentValues();
		values.put("difficulty_level", "1");
		values.put("no_of_wins", "0");
		values.put("score", "0");
		values.put("percentage_completed", "0");
		return values;
	}

	private static Category toCategory(Cursor cursor) {
		// Indexes follow CATEGORY_COLUMNS, the projection of both queries that call this.
		return new Category(cursor.getString(0), cursor.getString(1), cursor.getString(2),
				cursor.getString(3), cursor.getString(4), cursor.getString(5),
				cursor.getString(6), cursor.getString(7), cursor.getString(8));
	}

	/************************ pictures ************************/

	/**
	 * Stores a category's pictures as the server sends them. Pictures already stored get the
	 * server's options, answer and path but keep whether they are played and where their file is.
	 */
	public synchronized void addPictures(ArrayList<Picture> pictures) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Picture picture : pictures) {
				ContentValues values = new ContentValues();
				values.put("category_id", picture.getCatId());
				// Each picture needs at least three options; get(2) throws on fewer, which rolls
				// back the whole batch.
				values.put("option_1", picture.getPictureOptions().get(0));
				values.put("option_2", picture.getPictureOptions().get(1));
				values.put("option_3", picture.getPictureOptions().get(2));
				values.put("correct_answer", picture.getCorrectAnswer());
				values.put("path_server", picture.getPicturePathServer());
				// update returns the rows changed; 0 means the id is new, and only then are id and
				// the local fields added for the insert.
				if (db.update(TABLE_PICTURES, values, "id = ?",
						new String[] { picture.getPictureId() }) == 0) {
					values.put("id", picture.getPictureId());
					// New rows take played flag and local path from the object; the queries below
					// expect "0" for unplayed and "" for not downloaded.
					values.put("is_played", picture.getIsPlayed());
					values.put("path_local", picture.getPicturePathLocal());
					db.insert(TABLE_PICTURES, null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public ArrayList<Picture> getAllPicsForCategory(String categoryId) {
		return getPictures("category_id = ?", categoryId);
	}

	/**
	 * The downloaded pictures still to be played: play picks the next picture from these, and the
	 * files of these are removed when another category is chosen. A played picture keeps its file
	 * and path, which serve again once the category is reset.
	 */
	public ArrayList<Picture> getAllDownloadedPicsForCategory(String categoryId) {
		// Text comparisons, since every column is TEXT; a NULL path_local matches neither this
		// query nor the not-downloaded one.
		return getPictures("category_id = ? AND is_played = '0' AND path_local <> ''", categoryId);
	}

	/** The pictures still to be played that are not downloaded, in the order they are played. */
	public ArrayList<Picture> getAllNonDownloadedPicsForCategory(String categoryId) {
		return getPictures("category_id = ? AND is_played = '0' AND path_local = ''", categoryId);
	}

	public ArrayList<Picture> getAllUnplayedPicsForCategory(String categoryId) {
		return getPictures("category_id = ? AND is_played = '0'", categoryId);
	}

	/** The stored picture, or null when there is none with this id. */
	public Picture getPictureById(String pictureId) {
		ArrayList<Picture> pictures = getPictures("id = ?", pictureId);
		return pictures.isEmpty() ? null : pictures.get(0);
	}

	/** An empty path marks the picture as not downloaded. */
	public void updatePictureLocalPath(String pictureId, String localPath) {
		ContentValues values = new ContentValues();
		values.put("path_local", localPath);
		getWritableDatabase().update(TABLE_PICTURES, values, "id = ?",
				new String[] { pictureId });
	}

	public void updatePictureWin(Picture picture) {
		ContentValues values = new ContentValues();
		// The path stays; is_played alone removes the picture from the downloaded and unplayed
		// queries.
		values.put("is_played", "1");
		getWritableDatabase().update(TABLE_PICTURES, values, "id = ?",
				new String[] { picture.getPictureId() });
	}

	private static ContentValues unplayedValues() {
		ContentValues values = new ContentValues();
		values.put("is_played", "0");
		return values;
	}

	/**
	 * Pictures in the order they were stored. Each gets its own mutable list of the three wrong
	 * options, to which play adds the answer.
	 */
	private ArrayList<Picture> getPictures(String selection, String arg) {
		// The one argument binds to the single ? each caller's selection holds.
		Cursor cursor = getReadableDatabase().query(TABLE_PICTURES, PICTURE_COLUMNS, selection,
				new String[] { arg }, null, null, "rowid");
		ArrayList<Picture> pictures = new ArrayList<Picture>();
		while (cursor.moveToNext()) {
			ArrayList<String> options = new ArrayList<String>();
			options.add(cursor.getString(1));
			options.add(cursor.getString(2));
			options.add(cursor.getString(3));
			// Columns 0 and 4 to 8, in PICTURE_COLUMNS order.
			pictures.add(new Picture(cursor.getString(0), options, cursor.getString(4),
					cursor.getString(5), cursor.getString(6), cursor.getString(7),
					cursor.getString(8)));
		}
		cursor.close();
		return pictures;
	}

	/************************ user ************************/

	/** The one user row, made with the database. */
	public User getUser() {
		Cursor cursor = getReadableDatabase().query(TABLE_USER, USER_COLUMNS, null, null, null,
				null, null);
		// If no row is found the new User returns with no setter called.
		User user = new User();
		if (cursor.moveToFirst()) {
			user.setFacebookId(cursor.getString(0));
			user.setUserName(cursor.getString(1));
			user.setLives(cursor.getString(2));
			user.setCoins(cursor.getString(3));
			user.setIsUserOnline(cursor.getString(4));
		}
		cursor.close();
		return user;
	}

	/** Stores who the user is; lives and coins have their own methods. */
	public void updateUser(User user) {
		ContentValues values = new ContentValues();
		values.put("facebook_id", user.getFacebookId());
		values.put("user_name", user.getUserName());
		values.put("is_user_online", user.getIsUserOnline());
		// No where clause: the table's only row is updated.
		getWritableDatabase().update(TABLE_USER, values, null, null);
	}

	public void updateUserLife(User user) {
		ContentValues values = new ContentValues();
		values.put("lives", user.getLives());
		getWritableDatabase().update(TABLE_USER, values, null, null);
	}

	/** Takes coins from the stored user and from the given one; returns the coins left. */
	public int reduceUserCoins(User user, int coins) {
		// Callers must check the balance first: stored 2 minus 3 gives -1, which is stored as is.
		return addUserCoins(user, -coins);
	}

	/** Adds coins to the stored user and to the given one; returns the new total. */
	public synchronized int addUserCoins(User user, int coins) {
		// Reads the stored total, not the given user's, so a stale object cannot undo a newer
		// count; synchronized keeps two additions from reading the same total. Stored 10 plus 3
		// stores and returns 13; a non-numeric value throws NumberFormatException before anything
		// is written.
		int total = Integer.parseInt(getUser().getCoins()) + coins;
		ContentValues values = new ContentValues();
		values.put("coins", String.valueOf(total));
		getWritableDatabase().update(TABLE_USER, values, null, null);
		// The object is set after the database, so it matches what is stored.
		user.setCoins(String.valueOf(total));
		return total;
	}

	/**
	 * On logout: every category and picture back to unplayed. Downloaded files stay with their
	 * paths; lives, coins and the stored challenges (read by the player's Facebook id) stay.
	 */
	public synchronized void resetGameProgress() {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// No where clause, so all rows of both tables reset together or not at all.
			db.update(TABLE_CATEGORIES, resetProgressValues(), null, null);
			db.update(TABLE_PICTURES, unplayedValues(), null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/************************ challenges ************************/

	/** Stores the challenges; one already stored is overwritten with the given values. */
	public synchronized void addChallenges(ArrayList<Challenge> challenges) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Challenge challenge : challenges) {
				// Every column but id is set, so an update replaces all stored values, accepted
				// and status included.
				ContentValues values = new ContentValues();
				values.put("file_path", challenge.getFilePath());
				values.put("date_created", challenge.getDateCreated());
				values.put("challenge_time", challenge.getChallengeTime());
				values.put("block_size", challenge.getBlockSize());
				values.put("status", challenge.getStatus());
				values.put("option_1", challenge.getOption1());
				values.put("option_2", challenge.getOption2());
				values.put("option_3", challenge.getOption3());
				values.put("correct_answer", challenge.getCorrectAnswer());
				values.put("created_by", challenge.getCreatedBy());
				values.put("fb_id", challenge.getFbId());
				values.put("user_name", challenge.getUserName());
				values.put("user_picture", challenge.getUserPicture());
				values.put("challenged_to", challenge.getChallengedTo());
				values.put("accepted", challenge.getAccepted());
				String[] id = { challenge.getChallengeId() };
				// 0 rows changed means a new id; the id joins the values only for the insert.
				if (db.update(TABLE_CHALLENGES, values, "id = ?", id) == 0) {
					values.put("id", challenge.getChallengeId());
					db.insert(TABLE_CHALLENGES, null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The stored challenge, or null when there is none with this id. */
	public Challenge getChallenge(String challengeId) {
		ArrayList<Challenge> challenges = getChallenges("id = ?", challengeId);
		return challenges.isEmpty() ? null : challenges.get(0);
	}

	/** Returns the number of rows removed. */
	public int deleteChallenge(Challenge challenge) {
		// 0 when the challenge was not stored.
		return getWritableDatabase().delete(TABLE_CHALLENGES, "id = ?",
				new String[] { challenge.getChallengeId() });
	}

	public void setChallengePlayed(Challenge challenge) {
		ContentValues values = new ContentValues();
		// Both values come from the object, so set them on it before calling.
		values.put("accepted", challenge.getAccepted());
		values.put("status", challenge.getStatus());
		getWritableDatabase().update(TABLE_CHALLENGES, values, "id = ?",
				new String[] { challenge.getChallengeId() });
	}

	public ArrayList<Challenge> getCreatedChallengesbyUser(String fbId) {
		return getChallenges("created_by = ?", fbId);
	}

	public ArrayList<Challenge> getReceivedChallengesbyUser(String fbId) {
		return getChallenges("challenged_to = ?", fbId);
	}

	/** Newest first, as the server lists them: challenge ids grow with each new challenge. */
	private ArrayList<Challenge> getChallenges(String selection, String arg) {
		Cursor cursor = getReadableDatabase().query(TABLE_CHALLENGES, CHALLENGE_COLUMNS,
				selection, new String[] { arg }, null, null, "CAST(id AS INTEGER) DESC");
		ArrayList<Challenge> challenges = new ArrayList<Challenge>();
		while (cursor.moveToNext()) {
			challenges.add(new Challenge(cursor.getString(0), cursor.getString(1),
					cursor.getString(2), cursor.getString(3), cursor.getString(4),
					cursor.getString(5), cursor.getString(6), cursor.getString(7),
					cursor.getString(8), cursor.getString(9), cursor.getString(10),
					cursor.getString(11), cursor.getString(12), cursor.getString(13),
					cursor.getString(14), cursor.getString(15)));
		}
		cursor.close();
		return challenges;
	}
}

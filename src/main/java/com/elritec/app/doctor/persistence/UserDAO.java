/*
 * Stores and queries User rows through an ORMLite Dao and keeps each user's nested doctor or
 * disease record in step with it. create and update both branch the same way: when a doctor or
 * disease is attached, that record is written first through its own DAO and the user row follows
 * only if that write succeeded; otherwise the user's sort key is rebuilt from the first non-empty
 * display name. The list queries all exclude the caller's own user_id and order by nick_name.
 * Every method catches SQLException and returns a neutral value (false, 0, null or an empty list).
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.util.HanziToPinyin;
import com.elritec.app.doctor.util.HanziToPinyin.Token;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserDAO {

	private static final String NOT_LETTER_LABEL = "#";
	/**
	 * Keyed by the Integer primary key that findById and deleteById take.
	 */
	private Dao<User, Integer> dao;

	private DatabaseHelper helper;
	/**
	 * Used by create and update to write a user's doctor record before the user row itself.
	 */
	private DoctorDAO doctorDao;
	private DiseaseDAO diseaseDAO;

	public UserDAO(Context context) {
		helper = DatabaseHelper.getHelper(context);
		dao = helper.getDao(User.class);
		doctorDao = new DoctorDAO(context);
		diseaseDAO = new DiseaseDAO(context);
	}

	public boolean create(User user) {
		try {
			// An existing row turns create into update, so calling create twice with the same id
			// does not insert a duplicate; the sort key is set here because update only rebuilds
			// it when neither doctor nor disease is attached.
			if (findById(user.id) != null) {
				user.sort = sortKey(sortName(user));
				return update(user);
			}

			if (user.doctor != null) {
				// The && short-circuits, so the user row is never inserted when the doctor insert
				// fails; only this last branch computes a sort key.
				return doctorDao.create(user.doctor) && dao.create(user) == 1;
			} else if (user.disease != null) {
				return diseaseDAO.create(user.disease) && dao.create(user) == 1;
			} else {
				user.sort = sortKey(sortName(user));
				return dao.create(user) == 1;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null both when no row has this id and when the query throws.
	 */
	public User findById(int uid) {
		User user = null;
		try {
			user = dao.queryForId(uid);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Counts friend rows with no doctor_id, the same filter as findPatients but without excluding
	 * the caller's own id; returns 0 on error.
	 */
	public long count() {

		long count = 0;

		try {
			QueryBuilder<User, Integer> queryBuilder = dao.queryBuilder();

			Where<User, Integer> where = queryBuilder.where();

			where.eq("is_friend", true).and().isNull("doctor_id");

			queryBuilder.setCountOf(true);
			PreparedQuery<User> preparedQuery = queryBuilder.prepare();

			count = dao.countOf(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Each nested record is updated if its id already exists and created otherwise, and only then
	 * is the user row updated; the result is true only when both succeed and exactly one user row
	 * changed.
	 */
	public boolean update(User user) {
		try {
			if (user.doctor != null) {
				if (doctorDao.findById(user.doctor.id) != null) {
					return doctorDao.update(user.doctor) && dao.update(user) == 1;
				} else {
					return doctorDao.create(user.doctor) && dao.update(user) == 1;
				}

			} else if (user.disease != null) {
				if (diseaseDAO.findById(user.disease.id) != null) {
					return diseaseDAO.update(user.disease) && dao.update(user) == 1;
				} else {
					return diseaseDAO.create(user.disease) && dao.update(user) == 1;
				}

			} else {
				user.sort = sortKey(sortName(user));
				return dao.update(user) == 1;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Updates just the alias column of rows matching user_id and returns the affected row count, 0
	 * if none matched or the update failed; the sort key is not rebuilt here even though alias is
	 * the first name sortName prefers.
	 */
	public int updateAliasById(int id, String alias) {
		int row = 0;
		try {
			UpdateBuilder<User, Integer> updateBuilder = dao.updateBuilder();
			updateBuilder.where().eq("user_id", id);
			updateBuilder.updateColumnValue("alias", alias);
			PreparedUpdate<User> preparedQuery = updateBuilder.prepare();
			row = dao.update(preparedQuery);
			Log.d("user header update ", row + "");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return row;
	}

	public int updateAvatarById(int id, String avatar) {
		int row = 0;
		try {
			UpdateBuilder<User, Integer> updateBuilder = dao.updateBuilder();
			updateBuilder.where().eq("user_id", id);
			updateBuilder.updateColumnValue("header_image_url", avatar);
			PreparedUpdate<User> preparedQuery = updateBuilder.prepare();
			row = dao.update(preparedQuery);
			Log.d("user header update ", row + "");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return row;
	}

	public int updateSexById(int id, int sex) {
		int row = 0;
		try {
			UpdateBuilder<User, Integer> updateBuilder = dao.updateBuilder();
			updateBuilder.where().eq("user_id", id);
			updateBuilder.updateColumnValue("sex", sex);
			PreparedUpdate<User> preparedQuery = updateBuilder.prepare();
			row = dao.update(preparedQuery);
			Log.d("user sex update ", row + "");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return row;
	}

	/**
	 * 更新用户消息提醒
	 */
	public int updatePushByUserId(int userId, boolean push) {
		int row = 0;
		try {
			UpdateBuilder<User, Integer> updateBuilder = dao.updateBuilder();
			// Unlike the other single-column updates, this one matches on the "id" column rather
			// than "user_id".
			updateBuilder.where().eq("id", userId);
			updateBuilder.updateColumnValue("can_push_message", push);
			PreparedUpdate<User> preparedQuery = updateBuilder.prepare();
			row = dao.update(preparedQuery);
			Log.d("user saved update ", row + "");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return row;
	}

	/**
	 * 获得未加入专患中心的联系人
	 * 
	 * @param uid
	 *            自己的id
	 * @return ArrayList<User>
	 */
	public ArrayList<User> findUnDiseasedPatients(int uid) {
		// Stays null if the query throws, so the fallback below turns an error into an empty list.
		ArrayList<User> users = null;
		try {
			QueryBuilder<User, Integer> queryBuilder = dao.queryBuilder();
			Where<User, Integer> where = queryBuilder.where();
			where.ne("user_id", uid).and().eq("is_friend", true).and().isNull("doctor_id").and()
					.isNull("disease_id");
			queryBuilder.orderBy("nick_name", true);
			PreparedQuery<User> preparedQuery = queryBuilder.prepare();
			users = (ArrayList<User>) dao.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (null == users)
			users = new ArrayList<User>();
		return users;
	}

	/**
	 * 获得专患中心的联系人
	 * 
	 * @param uid
	 *            自己的id
	 * @return ArrayList<User>
	 */
	public ArrayList<User> findDiseasePatients(int uid, int disease_id) {
		ArrayList<User> users = null;
		try {
			QueryBuilder<User, Integer> queryBuilder = dao.queryBuilder();
			Where<User, Integer> where = queryBuilder.where();
			where.ne("user_id", uid).and().eq("is_friend", true).and().isNull("doctor_id").and()
					.eq("disease_id", disease_id);
			queryBuilder.orderBy("nick_name", true);
			PreparedQuery<User> preparedQuery = queryBuilder.prepare();
			users = (ArrayList<User>) dao.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (null == users)
			users = new ArrayList<User>();
		return users;
	}

	/**
	 * 获得不是医生类型的好友， 数据库is_friend == true,且不是医生
	 * 
	 * @param uid
	 *            自己的id
	 * @return ArrayList<User>
	 */
	public ArrayList<User> findPatients(int uid) {
		ArrayList<User> users = null;
		try {
			QueryBuilder<User, Integer> queryBuilder = dao.queryBuilder();
			Where<User, Integer> where = queryBuilder.where();
			where.ne("user_id", uid).and().eq("is_friend", true).and().isNull("doctor_id");
			queryBuilder.orderBy("nick_name", true);
			PreparedQuery<User> preparedQuery = queryBuilder.prepare();
			users = (ArrayList<User>) dao.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (null == users)
			users = new ArrayList<User>();
		return users;
	}

	/**
	 * 获得朋友列表，数据库is_friend == true，且是医生
	 * @param uid
	 *            自己的id
	 * @return ArrayList<User>
	 */
	public ArrayList<User> findFriends(int uid) {
		ArrayList<User> users = null;
		try {
			QueryBuilder<User, Integer> queryBuilder = dao.queryBuilder();
			Where<User, Integer> where = queryBuilder.where();
			where.ne("user_id", uid).and().eq("is_friend", true).and().isNotNull("doctor_id");
			queryBuilder.orderBy("nick_name", true);
			PreparedQuery<User> preparedQuery = queryBuilder.prepare();
			users = (ArrayList<User>) dao.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (null == users)
			users = new ArrayList<User>();
		return users;
	}

	/**
	 * 
	 * @param id
	 *            : primary key
	 * @return 0:失败; 1:成功
	 */
	public int deleteById(int id) {
		int row = 0;
		try {
			// Returns the number of rows removed, so 0 also means no row had this id.
			row = dao.deleteById(id);
			Log.d("user delete", row + "");
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return row;
	}

	/**
	 * Picks the first non-empty of alias, nick_name, name and real_name; mobile is returned as the
	 * last resort even when it is empty. For example, an empty alias and a nick_name of "Amy" give
	 * "Amy".
	 */
	private String sortName(User user) {
		return !TextUtils.isEmpty(user.alias) ? user.alias
				: !TextUtils.isEmpty(user.nick_name) ? user.nick_name
						: !TextUtils.isEmpty(user.name) ? user.name
								: !TextUtils.isEmpty(user.real_name) ? user.real_name : user.mobile;
	}

	/**
	 * Builds a space-separated string of target and source pairs, one pair per token HanziToPinyin
	 * returns. A LATIN token "bob" contributes "BOB bob" and a LATIN token "3abc" contributes "#
	 * 3abc"; the trailing space is then trimmed.
	 */
	private String sortKey(String name) {
		StringBuilder sb = new StringBuilder();
		List<Token> tokens = HanziToPinyin.getInstance().get(name);
		for (Token t : tokens) {
			String target;
			// token types: LATIN is upper-cased unless it starts with a digit, PINYIN is kept as is
			switch (t.type) {
			case Token.LATIN:
				// LATIN targets starting with a digit collapse to "#", so such names sort
				// together; an empty target would throw in startWithNum.
				target = startWithNum(t.target) ? NOT_LETTER_LABEL : t.target.toUpperCase(Locale.getDefault());
				break;
			case Token.PINYIN:
				target = t.target;
				break;
			default:
				// Any token type other than LATIN or PINYIN is labelled "#".
				target = NOT_LETTER_LABEL;
				break;
			}
			sb.append(target).append(" ").append(t.source).append(" ");
		}

		return sb.toString().trim();
	}

	/**
	 * Throws on an empty string because charAt(0) is out of range.
	 */
	private boolean startWithNum(String name) {
		return Character.isDigit(name.charAt(0));
	}
}

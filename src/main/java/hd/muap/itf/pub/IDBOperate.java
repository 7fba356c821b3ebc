/*
 * Declares local database operations on tables named after VO classes: delete rows by a where
 * clause, or insert one or many VOs.
 */
package hd.muap.itf.pub;

import java.io.Serializable;

/**
 * 本地数据库操作，表名为VO类名
 */
public interface IDBOperate {

	void delete(String className, String where) throws Exception;

	void insertVO(Serializable vo) throws Exception;

	void insertVO(Serializable[] vos) throws Exception;

}

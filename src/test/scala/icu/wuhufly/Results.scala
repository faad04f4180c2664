/*
 * Runs a query on Hive, MySQL or ClickHouse and returns each row's values joined by '|', closing
 * the session or connection after every call.
 */
package icu.wuhufly

import icu.wuhufly.utils.{CreateUtils, WriteUtils}

import java.sql.{Connection, DriverManager}

// Reads what a job wrote back as rows of '|'-joined values.
object Results {
  def hive(query: String): Seq[String] = {
    val spark = CreateUtils.getSpark()
    try spark.sql(query).collect().map(_.mkString("|")).toSeq finally spark.stop()
  }

  def mysql(query: String): Seq[String] =
    rows(DriverManager.getConnection(WriteUtils.mysqlUrl, WriteUtils.mysqlUser, WriteUtils.mysqlPassword), query)

  def ck(query: String): Seq[String] = rows(DriverManager.getConnection(WriteUtils.ckUrl), query)

  private def rows(conn: Connection, query: String): Seq[String] = try {
    val rs = conn.createStatement().executeQuery(query)
    val n = rs.getMetaData.getColumnCount
    // toList reads every row before the finally closes the connection; a SQL NULL read by
    // getString prints as "null".
    Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to n).map(r.getString).mkString("|")).toList
  } finally conn.close()
}

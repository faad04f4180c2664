package icu.wuhufly.utils

import org.apache.spark.sql.types.{DataType, DoubleType, IntegerType, LongType}
import org.apache.spark.sql.{DataFrame, SaveMode}

import java.sql.DriverManager
import java.util.Properties

object WriteUtils {
  // Connection settings of the result stores; services.sh creates this database and user.
  val mysqlUrl = "jdbc:mysql://localhost:3306/shtd_result?characterEncoding=utf8"
  val mysqlUser = "spark"
  val mysqlPassword = "spark"
  val ckUrl = "jdbc:clickhouse://localhost:8123/shtd_result?compress=false"

  def writeToMysql(table: String, df: DataFrame): Unit = {
    val props = new Properties()
    props.put("user", mysqlUser)
    props.put("password", mysqlPassword)
    df.write.mode(SaveMode.Overwrite).jdbc(mysqlUrl, table, props)
  }

  // ClickHouse rejects the table that Spark would create, so it is made here: the order-by column
  // plain, every other column Nullable.
  def writeToCK(table: String, df: DataFrame, orderByColumn: String): Unit = {
    val columns = df.schema.fields.map(f => {
      val ckType = ckTypeOf(f.dataType)
      "%s %s".format(f.name, if (f.name == orderByColumn) ckType else "Nullable(%s)".format(ckType))
    })
    val conn = DriverManager.getConnection(ckUrl)
    try {
      val stmt = conn.createStatement()
      stmt.execute("drop table if exists " + table)
      stmt.execute("create table %s (%s) engine = MergeTree() order by %s"
        .format(table, columns.mkString(", "), orderByColumn))
    } finally conn.close()
    df.write.mode(SaveMode.Append).jdbc(ckUrl, table, new Properties())
  }

  private def ckTypeOf(dataType: DataType): String = dataType match {
    case IntegerType => "Int32"
    case LongType => "Int64"
    case DoubleType => "Float64"
    case _ => "String"
  }
}

/*
 * Reads the previous day's partition of dwd.fact_machine_data and flattens each record's XML
 * payload into fourteen metric columns, giving one wide row per record. Rows are mapped per
 * partition with parseXML, written as strings to a temporary table with audit columns, then cast
 * to double through SQL into dwd.fact_machine_learning_data, and finally the temporary table is
 * dropped. The positional alignment of enColumns, cnColumns and the schema holds the whole flow
 * together.
 */
package icu.wuhufly.features

import icu.wuhufly.utils.CreateUtils
import org.apache.spark.sql.{Row, SaveMode}
import org.apache.spark.sql.functions.{current_timestamp, date_format, date_sub, lit}
import org.apache.spark.sql.types.{IntegerType, StringType, StructField, StructType}
import org.dom4j.DocumentHelper

import java.util
import scala.collection.JavaConverters._
import scala.collection.mutable

object fact_machine_learning_data01 {
  /**
   * Columns cast to double in the final SQL, which adds machine_id and machine_record_state to the
   * metric columns; machine_record_id and machine_record_date keep their types.
   */
  val doubleColumns: Array[String] =
    """machine_id
                        |machine_record_state
                        |machine_record_mainshaft_speed
                        |machine_record_mainshaft_multiplerate
                        |machine_record_mainshaft_load
                        |machine_record_feed_speed
                        |machine_record_feed_multiplerate
                        |machine_record_pmc_code
                        |machine_record_circle_time
                        |machine_record_run_time
                        |machine_record_effective_shaft
                        |machine_record_amount_process
                        |machine_record_use_memory
                        |machine_record_free_memory
                        |machine_record_amount_use_code
                        |machine_record_amount_free_code""".stripMargin.split("\n")
  /**
   * Its order fixes both the schema's metric columns and the order of parseXML's output, so any
   * reordering must be made in cnColumns too.
   */
  val enColumns: Array[String] = """machine_record_mainshaft_speed
                  |machine_record_mainshaft_multiplerate
                  |machine_record_mainshaft_load
                  |machine_record_feed_speed
                  |machine_record_feed_multiplerate
                  |machine_record_pmc_code
                  |machine_record_circle_time
                  |machine_record_run_time
                  |machine_record_effective_shaft
                  |machine_record_amount_process
                  |machine_record_use_memory
                  |machine_record_free_memory
                  |machine_record_amount_use_code
                  |machine_record_amount_free_code""".stripMargin.split("\n")

  // same order as enColumns, paired by position in cnEnColMap
  val cnColumns: Array[String] = """主轴转速
                    |主轴倍率
                    |主轴负载
                    |进给速度
                    |进给倍率
                    |PMC程序号
                    |循环时间
                    |运行时间
                    |有效轴数
                    |总加工个数
                    |已使用内存
                    |未使用内存
                    |注册程序量
                    |可用程序量""".stripMargin.split("\n")
  /**
   * zip pairs by index and drops extra entries if lengths differ, so a column added to only one
   * array silently goes unmapped.
   */
  val cnEnColMap: Map[String, String] = cnColumns.zip(enColumns).toMap

  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    import spark.implicits._
    val sc = spark.sparkContext
    // The where clause keeps only etldate equal to the day before now, formatted yyyy-MM-dd, and
    // the tuple types must match the selected columns or the as conversion fails.
    val df = spark.read.table("dwd.fact_machine_data")
      .select(
        "MachineRecordID",
        "MachineID",
        "MachineRecordState",
        "MachineRecordDate",
        "MachineRecordData"
      )
      .where($"etldate" === date_format(date_sub(current_timestamp(), 1), "yyyy-MM-dd"))
      .as[(Int, Int, String, String, String)]

    // Four fixed fields followed by one StringType field per enColumns entry, 18 in all, matching
    // the Row built below.
    val schema: StructType = StructType(
      Seq(
        StructField("machine_record_id", IntegerType),
        StructField("machine_id", IntegerType),
        StructField("machine_record_state", StringType),
        StructField("machine_record_date", StringType)
      ).union(enColumns.map(s => {
        StructField(s, StringType)
      }))
    )
    // an empty DataFrame with the schema supplies the Row encoder
    val encoder = spark.createDataFrame(new util.ArrayList[Row](), schema).encoder
    val resDS = df.mapPartitions(iter => {

        // Only an exact state of "报警" becomes "1.0"; every other state, null included, becomes
        // "0.0".
        iter.map(t => {
          (t._1, t._2, if (t._3 == "报警") "1.0" else "0.0", t._4, parseXML(t._5))
        })
        })
      .map(t => {
        // Four fixed values plus fourteen parsed strings give the 18 positional fields the encoder
        // expects.
        Row(Array[Any](t._1, t._2, t._3,t._4).union(t._5): _*)
      })(encoder)

    resDS.show()
    resDS.withColumn("dwd_insert_user", lit("user1"))
      .withColumn("dwd_insert_time", date_format(current_timestamp(), "yyyy-MM-dd HH:mm:ss"))
      .withColumn("dwd_modify_user", lit("user1"))
      .withColumn("dwd_modify_time", date_format(current_timestamp(), "yyyy-MM-dd HH:mm:ss"))
      .write.mode(SaveMode.Overwrite)
      .saveAsTable("dwd.fact_machine_learning_data_temp")

    // Each entry expands to, for example, cast(machine_id as double) as machine_id, so the output
    // reads id, sixteen doubles, date, then audit columns.
    spark.sql(
      s"""
        |select machine_record_id, ${doubleColumns.map(s => "cast(%s as double) as %s".format(s, s)).mkString(",")},
        |  machine_record_date, dwd_insert_user, dwd_insert_time, dwd_modify_user, dwd_modify_time
        |  from dwd.fact_machine_learning_data_temp
        |""".stripMargin).write.mode(SaveMode.Overwrite)
      .saveAsTable("dwd.fact_machine_learning_data")
    // The drop runs only after the final write succeeds, so a failed run leaves the temporary
    // table in place.
    spark.sql("drop table dwd.fact_machine_learning_data_temp")
    sc.stop()
  }
  def parseXML(data: String):Array[String] ={
    // Wrapping the payload in a root element lets a fragment of several sibling elements parse as
    // one document; malformed text throws here and fails the task.
    val root = DocumentHelper.parseText("<root>%s</root>".format(data)).getRootElement
    val body =  mutable.Map[String,String]()
    // Every metric starts at "0.0", so elements absent from the payload still yield a value.
    enColumns.foreach(s => body.put(s,"0.0"))
    root.elements().asScala.toArray
      .foreach(ele => {
        // The first attribute's value is the Chinese column name matched against cnColumns.
        val cnCol = ele.attribute(0).getValue
        // Text that is empty or the literal "null" is stored as "0.0".
        val value = if (ele.getText != "null" && ele.getText != "") ele.getText else "0.0"
        // Unknown names are ignored, and a repeated name keeps the last element's value.
        if (cnColumns.contains(cnCol)) {
          body.put(cnEnColMap(cnCol), value)
        }
      })
    // Values come back in enColumns order, one per metric column.
    enColumns.map(s => body(s))
  }
}

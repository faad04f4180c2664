/*
 * Selects each machine's second most recent change record from dwd.fact_change_record, or its only
 * record, and writes it via WriteUtils.writeToCK, keyed on machine_id.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, WriteUtils}

/**
 * 每台设备倒数第二条状态记录，只有一条记录时取该条
 */
object recent_state08 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext

    import spark.sql
    sql("use dwd")
    // row_number counts from the newest start time, so max(rn) is the record count; with three
    // records, the one with rn 2 is kept.
    val df = sql(
      """
        |select machine_id, record_state, change_start_time, change_end_time
        |from (
        |select machine_id, record_state, change_start_time, change_end_time, rn,
        |  max(rn) over(partition by machine_id) as max
        |from (
        |select ChangeMachineID as machine_id, ChangeRecordState as record_state, ChangeStartTime as change_start_time,
        |  ChangeEndTime as change_end_time,
        |  row_number() over(partition by ChangeMachineID order by ChangeStartTime desc) as rn
        |  from fact_change_record
        |) t1
        |) t1
        | where (rn = 2 and max > 1)
        |  or (max = 1 and rn = 1)
        |""".stripMargin)
    WriteUtils.writeToCK("recent_state", df, "machine_id")
    sc.stop()
  }
}

/*
 * Sums each machine's running time per day from dwd.fact_machine_data and overwrites
 * dws.machine_data_total_time with the result.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.CreateUtils
import org.apache.spark.sql.SaveMode

/**
 * 一天之内每台机器运行的总时间
 */
object machine_data_total_time10 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext

    import spark.sql

    sql("use dwd")
    // Only running-state rows take part, so each gap runs from one running record to the machine's
    // next running record and counts toward the next record's day. The last record has no
    // successor and is dropped: 10:00, 10:05 and 10:20 give 300 + 900 = 1200 seconds.
    val df = sql(
      """
        |select machine_id,
        |    date_format(to_timestamp(next_date, 'yyyy-MM-dd HH:mm:ss'), 'yyyy-MM-dd') as machine_record_date,
        |    sum(
        |      cast(to_timestamp(next_date, 'yyyy-MM-dd HH:mm:ss') as long) -
        |      cast(to_timestamp(MachineRecordDate, 'yyyy-MM-dd HH:mm:ss') as long)
        |    ) as total_time
        |from (
        |select MachineID as machine_id, MachineRecordDate,
        |  lead(MachineRecordDate, 1) over(partition by MachineID order by MachineRecordDate) as next_date
        |  from fact_machine_data
        |  where MachineRecordState='运行'
        |) t1
        |  where next_date is not null
        |  group by machine_id, date_format(to_timestamp(next_date, 'yyyy-MM-dd HH:mm:ss'), 'yyyy-MM-dd')
        |""".stripMargin)

    df.write.mode(SaveMode.Overwrite)
      .saveAsTable("dws.machine_data_total_time")
    sc.stop()
  }
}

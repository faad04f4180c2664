/*
 * Checks two Hive-writing jobs and the XML parser of fact_machine_learning_data01 against a
 * warehouse loaded once per class, reading tables back through Results.hive as '|'-joined strings.
 */
package icu.wuhufly

import icu.wuhufly.Results.hive
import icu.wuhufly.dws.machine_data_total_time10
import icu.wuhufly.features.fact_machine_learning_data01
import icu.wuhufly.stubs.load_warehouse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

@TestInstance(Lifecycle.PER_CLASS)
class HiveJobsTest {
  @BeforeAll
  def loadWarehouse(): Unit = load_warehouse.main(Array())

  @Test
  def machineDataTotalTimeSumsRunningSpansPerMachineAndDay(): Unit = {
    machine_data_total_time10.main(Array())
    assertEquals(Seq("1|2021-10-13|3240", "2|2021-10-13|6840", "3|2021-10-13|10260"),
      hive("select * from dws.machine_data_total_time order by machine_id"))
  }

  @Test
  def machineLearningDataTakesYesterdaysRowsAsDoubles(): Unit = {
    fact_machine_learning_data01.main(Array())
    // The scalar subquery puts the table's row count, 54, before each of the two chosen rows, so
    // one query checks both the count and the values, which come out as doubles such as 3.0.
    assertEquals(Seq("54|5|3.0|1.0|0.0|95.0|50.0|0.0", "54|7|2.0|0.0|3007.0|20.0|0.0|0.0"),
      hive("""select (select count(*) from dwd.fact_machine_learning_data), machine_record_id, machine_id, machine_record_state,
        |  machine_record_mainshaft_speed, machine_record_mainshaft_load, machine_record_feed_speed,
        |  machine_record_circle_time
        |  from dwd.fact_machine_learning_data where machine_record_id in (5, 7)
        |  order by machine_record_id""".stripMargin))
  }

  @Test
  def parseXMLFollowsEnColumnsAndDefaultsToZero(): Unit = {
    // Present values keep their text (12, 1.5, 100, 400), while the empty and "null" cols give 0.0
    // like absent ones; 100 precedes 400 although its col comes later, so the output order is
    // fixed, not taken from the input.
    val values = fact_machine_learning_data01.parseXML(
      """<col ColName="运行时间">12</col><col ColName="主轴转速"></col><col ColName="进给速度">null</col>""" +
        """<col ColName="设备名称">CNC</col><col ColName="主轴倍率">1.5</col>""" +
        """<col ColName="可用程序量">400</col><col ColName="注册程序量">100</col>""")
    // registered programs are the used ones, available programs the free ones
    assertEquals(Seq("0.0", "1.5") ++ Seq.fill(5)("0.0") ++ Seq("12") ++ Seq.fill(4)("0.0") ++ Seq("100", "400"),
      values.toSeq)
  }
}

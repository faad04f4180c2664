/*
 * Checks jobs that write to MySQL: each test runs its jobs through main on a warehouse loaded once
 * per class and compares the rows from Results.mysql with expected strings.
 */
package icu.wuhufly

import icu.wuhufly.Results.{hive, mysql}
import icu.wuhufly.dws.{accumulate_standby12, machine_humidityAVG_compare06, machine_runningAVG_compare09, slide_window_runnning13}
import icu.wuhufly.features.{fact_machine_learning_data01, ml_result02}
import icu.wuhufly.stubs.load_warehouse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

@TestInstance(Lifecycle.PER_CLASS)
class MysqlJobsTest {
  // bases 1 and 4 share factory A, base 2 is alone in B, base 9 has no factory
  val comparisons = Seq("1|10.0|20.0|低|2021|10", "2|50.0|50.0|相同|2021|10", "4|30.0|20.0|高|2021|10")

  @BeforeAll
  def loadWarehouse(): Unit = load_warehouse.main(Array())

  @Test
  def accumulateStandbyAddsUpEachHourAndTheDay(): Unit = {
    accumulate_standby12.main(Array())
    // The last column carries on from hour 08 to 09: 180 plus 30 gives 210.
    assertEquals(Seq("2021-10-13|08|180|180", "2021-10-13|09|30|210"),
      mysql("select * from accumulate_standby order by start_hour"))
  }

  @Test
  def humidityCompareLabelsEachBaseAgainstItsFactory(): Unit = {
    machine_humidityAVG_compare06.main(Array())
    // Base 1 (10.0) and base 4 (30.0) average to factory A's 20.0, while base 2's 50.0 is its
    // factory's whole average; the running job must give these same rows.
    assertEquals(comparisons, mysql("select * from machine_humidityAVG_compare order by base_id"))
  }

  @Test
  def runningCompareLabelsEachBaseAgainstItsFactory(): Unit = {
    machine_runningAVG_compare09.main(Array())
    assertEquals(comparisons, mysql("select * from machine_runningAVG_compare order by base_id"))
  }

  @Test
  def slideWindowCoversTheHourAndTheTwoBefore(): Unit = {
    slide_window_runnning13.main(Array())
    // In the first three windows the last value is half the sum (7200 to 3600.0, 9000 to 4500.0);
    // in the last two it equals the sum.
    assertEquals(Seq("2021-10-13_02|7200|3600.0", "2021-10-13_03|7200|3600.0",
      "2021-10-13_04|9000|4500.0", "2021-10-13_05|3600|3600.0", "2021-10-13_06|3600|3600.0"),
      mysql("select * from slide_window_runnning order by state_start_time"))
  }

  @Test
  def mlResultPredictsEachTestRow(): Unit = {
    fact_machine_learning_data01.main(Array())
    ml_result02.main(Array())
    // Both counts compare as one-element string lists, so each test row must yield exactly one
    // ml_result row.
    assertEquals(hive("select count(*) from dwd.fact_machine_learning_data_test"),
      mysql("select count(*) from ml_result"))
    assertEquals(Seq("0"), mysql("select count(*) from ml_result where machine_record_state not in (0, 1)"))
  }
}

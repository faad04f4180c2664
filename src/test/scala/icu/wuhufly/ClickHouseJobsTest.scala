/*
 * Checks the dws jobs that write to ClickHouse: the warehouse is filled once, then each test runs
 * its job through main and compares the rows read back by Results.ck with fixed '|'-joined
 * strings.
 */
package icu.wuhufly

import icu.wuhufly.Results.ck
import icu.wuhufly.dws._
import icu.wuhufly.stubs.load_warehouse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

@TestInstance(Lifecycle.PER_CLASS)
class ClickHouseJobsTest {
  @BeforeAll
  def loadWarehouse(): Unit = load_warehouse.main(Array())

  @Test
  def totalTimeTop3RanksTheDaysMachines(): Unit = {
    machine_data_total_time10.main(Array())
    machine_data_total_time_top311.main(Array())
    // Machines 3, 2 and 1 come ordered by totals 10260, 6840 and 3240, the same totals
    // HiveJobsTest expects from machine_data_total_time10.
    assertEquals(Seq("2021-10-13|3|2|1|10260|6840|3240"), ck("select * from machine_data_total_time_top3"))
  }

  @Test
  def producePerAvgtimeKeepsRecordsAboveTheAverage(): Unit = {
    machine_produce_per_avgtime04.main(Array())
    assertEquals(Seq("3|1|300|200", "5|2|150|100"),
      ck("select * from machine_produce_per_avgtime order by produce_record_id"))
  }

  @Test
  def produceTimetop2TakesEachMachinesTwoHighest(): Unit = {
    machine_produce_timetop205.main(Array())
    assertEquals(Seq("1|300|200", "2|150|50"), ck("select * from machine_produce_timetop2 order by machine_id"))
  }

  @Test
  def runningCompareLabelsEachFactoryAgainstTheCompany(): Unit = {
    machine_running_compare07.main(Array())
    assertEquals(Seq("2021-10|A|低|1800|3600", "2021-10|B|高|5400|3600", "2021-10|C|相同|3600|3600"),
      ck("select * from machine_running_compare order by machine_factory"))
  }

  @Test
  def recentStateTakesTheSecondNewestOrTheOnlyRecord(): Unit = {
    recent_state08.main(Array())
    // a second run replaces the first one's rows
    recent_state08.main(Array())
    // Machine 4's trailing null is the text Results.rows makes of a SQL NULL.
    assertEquals(Seq("1|运行|2021-10-13 01:00:00|2021-10-13 01:30:00", "2|运行|2021-10-13 02:00:00|2021-10-13 03:30:00",
      "3|运行|2021-10-13 04:00:00|2021-10-13 05:00:00", "4|运行|2021-10-12 10:00:00|null"),
      ck("select * from recent_state order by machine_id"))
  }
}

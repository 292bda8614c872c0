/*
 * Runs SparkApp.main under system properties from stubs/spark.conf, then counts the written rows
 * through the Spark session left active, which each test stops afterwards.
 */
package com.ibm.mpw

import java.io.FileReader
import java.util.Properties

import org.apache.spark.sql.SparkSession
import org.junit.{After, Before, Test}
import org.junit.Assert.assertEquals

class SparkAppTest {
    @Before def loadConf(): Unit = {
        val props = new Properties
        props.load(new FileReader("stubs/spark.conf"))
        // Reloading before each test resets keys the file holds; keys it lacks keep what an
        // earlier test set.
        props.stringPropertyNames.forEach(key => System.setProperty(key, props.getProperty(key)))
    }

    @After def stopSpark(): Unit = SparkSession.getActiveSession.foreach(_.stop())

    private def run(format: String, args: String*): SparkSession = {
        System.setProperty("spark.OUTPUT_FORMAT", format)
        SparkApp.main(args.toArray)
        // Throws unless main leaves a session active or default.
        SparkSession.active
    }

    @Test def localCsvHoldsOnlyTheFirstRows(): Unit = {
        System.setProperty("spark.OUTPUT_TYPE", "local")
        // Argument "2" is expected to cut the local output to two rows.
        assertEquals(2, run("csv", "2").read.csv("/app/data/companies").count())
    }

    @Test def cosJsonHoldsEveryRow(): Unit =
        assertEquals(5, run("json").read.json("cos://bucket.service/companies").count())

    @Test def cosParquetHoldsEveryRow(): Unit =
        assertEquals(5, run("parquet").read.parquet("cos://bucket.service/companies").count())

    @Test(expected = classOf[NoSuchElementException]) def unsetKeyFails(): Unit = {
        System.clearProperty("spark.COS_ENDPOINT")
        run("json")
    }
}

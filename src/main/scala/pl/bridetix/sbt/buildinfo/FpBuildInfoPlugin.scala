/*
 * Adds build metadata to an sbt project and, for Play projects, serves it as JSON. The settings
 * fill sbt-buildinfo's keys with versions, host, user, build time, git hash and branch, plus CI
 * environment variables when shouldAddCircleVariables is set, and turn on ToMap. When
 * isPlayProject is true, a source generator writes a Version controller that reads
 * BuildInfo.toMap. When shouldAddPlayRouting is also true, a resource generator adds a GET
 * /version route to the routes file in the compile resource directory.
 */
package pl.bridetix.sbt.buildinfo

import java.net.InetAddress
import java.util.Date

import sbt.Keys._
import sbt._
import sbtbuildinfo.BuildInfoKey
import sbtbuildinfo.BuildInfoKey._
import sbtbuildinfo.BuildInfoKeys._
import sbtbuildinfo.BuildInfoOption._
import sbtbuildinfo.BuildInfoPlugin

import scala.util.Try
import scala.sys.process._

//noinspection TypeAnnotation
object FpBuildInfoPlugin extends AutoPlugin {

  /**
   * With noTrigger, a project gets these settings only through an explicit enablePlugins call.
   */
  override val trigger = noTrigger

  override val requires = plugins.JvmPlugin && BuildInfoPlugin

  object autoImport extends FpBuildInfoKeys

  import autoImport._

  /**
   * All three flags default to true, so a project turns a feature off by setting its flag to
   * false.
   */
  override lazy val projectSettings: Seq[Setting[_]] = Seq(
    shouldAddPlayRouting := true,
    isPlayProject := true,
    shouldAddCircleVariables := true,
    buildInfoKeys := {

      // Each Option value becomes null in the JSON when it is None, so a failed git call or an
      // unset variable still leaves its key in the output.
      Seq[BuildInfoKey](
        name,
        version,
        scalaVersion,
        sbtVersion,

        "hostname" -> InetAddress.getLocalHost.getHostName,
        "whoami" -> System.getProperty("user.name"),
        "buildTimestamp" -> new Date(System.currentTimeMillis()),

        "gitHash" -> callCommand("git rev-parse HEAD"),

        "gitBranch" -> callCommand("git rev-parse --abbrev-ref HEAD")

      ) ++ (
        if (shouldAddCircleVariables.value) Seq[BuildInfoKey](
          "circleBranch" -> Option(System.getenv("CIRCLE_BRANCH")),
          "circleBuildNum" -> Option(System.getenv("CIRCLE_BUILD_NUM")),
          "circleBuildUrl" -> Option(System.getenv("CIRCLE_BUILD_URL")),
          "circleJob" -> Option(System.getenv("CIRCLE_JOB")),
          "circlePrNumber" -> Option(System.getenv("CIRCLE_PR_NUMBER")),
          "circlePullRequest" -> Option(System.getenv("CIRCLE_PULL_REQUEST")),
          "circleUsername" -> Option(System.getenv("CIRCLE_USERNAME")),
          "circleSha1" -> Option(System.getenv("CIRCLE_SHA1"))
        ) else Nil
      )
    },
    buildInfoPackage := "pl.bridetix",
    buildInfoOptions += ToMap,
    sourceGenerators in Compile += Def.ifS(Def.task(isPlayProject.value))(
      Def.task {
        // The generated controller reads pl.bridetix.BuildInfo.toMap, so it relies on
        // buildInfoPackage staying "pl.bridetix" and on the ToMap option.
        val dir = (sourceManaged in Compile).value
        val version = dir / "controllers" / "Version.scala"
        IO.write(version,
          s"""
            |package controllers
            |
            |import javax.inject.Inject
            |import play.api.mvc._
            |import play.api.libs.json._
            |
            |
            |class Version @Inject()(controllerComponents: ControllerComponents) extends AbstractController(controllerComponents) {
            |
            |def index = Action {
            |    val json = pl.bridetix.BuildInfo.toMap.map {
            |      case (k, None) => k -> JsNull
            |      case (k, Some(s:String)) => k -> JsString(s.trim)
            |      case (k,v) => k -> JsString(v.toString)
            |    }
            |    Ok(JsObject(json))
            |}
            |
            |}
          """.stripMargin)
        // Returning the file is how sbt learns to compile the generated controller.
        List(version)
      }
    )(Def.task(Nil)).taskValue,
    resourceGenerators in Compile += Def.ifS(Def.task(shouldAddPlayRouting.value && isPlayProject.value))(
      Def.task {
        val dir = (resourceDirectory in Compile).value
        val routes = dir / "routes"
        if(routes.exists()) {
          // The lines are joined with no separator, which is enough for the substring check below.
          val body: String = IO.readLines(routes).mkString
          // The check keeps the route from being appended again on every resource generation.
          if(!body.contains("/version")) {
            IO.append(routes,
              s"""
                |
                |GET            /version                           controllers.Version.index
              """.stripMargin)
        }
        }

        // A project with no routes file gets an empty list, because no file is created here.
        List(
          routes
        ).filter(_.exists())
      }
    )(Def.task(Nil)).taskValue
  )

  /**
   * The string is split on spaces into a command and its arguments, which run with no shell.
   */
  def callCommand(command: String): Option[String] = {

    // !! throws on a non-zero exit or a missing git, so the key becomes None instead of failing
    // the build. The output's trailing newline is trimmed.
    Try(command.!!.trim).toOption
  }

}

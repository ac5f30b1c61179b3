/*
 * Integration tests that write throwaway sbt projects into temporary directories, load the locally
 * published plugin through plugins.sbt, run a real sbt launcher on them and check the BuildInfo
 * values that are printed or served over HTTP. The companion object creates projects, commits them
 * to git and runs sbt with a controlled environment. Its lazy repository, hash and log are built
 * on first use and shared by the tests that read them, so one sbt run serves both projects. The
 * Play test starts sbt in the background, polls its port, then checks conf/routes.
 */
package pl.bridetix.sbt.buildinfo

import java.io.File
import java.net.{HttpURLConnection, InetAddress, ServerSocket, URL}
import java.nio.file.Files
import java.util.concurrent.TimeUnit.MINUTES

import org.junit.Assert._
import org.junit.Test
import sbt.io.IO

import scala.sys.process.Process
import scala.util.Try

/** Writes small projects that use the installed plugin and runs real sbt on them. */
object FpBuildInfoPluginTest {

  /**
   * The plugin version comes from the plugin.version system property, and mavenLocal is added so
   * the locally published plugin resolves. Files are written in order after build.properties, so a
   * caller's entry with the same path would replace it.
   */
  def project(plugins: String, files: (String, String)*): File = {
    val dir = Files.createTempDirectory("fp-buildinfo").toFile
    IO.write(new File(dir, "project/plugins.sbt"), plugins + "\nresolvers += Resolver.mavenLocal\n" +
      s"""addSbtPlugin("pl.bridetix" % "sbt-fp-buildinfo" % "${sys.props("plugin.version")}")""")
    (("project/build.properties" -> "sbt.version=1.10.7") +: files).foreach(f => IO.write(new File(dir, f._1), f._2))
    dir
  }

  /**
   * The !! call throws when git exits non-zero, so a failing git command fails the test.
   */
  def git(dir: File, args: String*): String = Process("git" +: args, dir).!!.trim

  def commit(dir: File): String = {
    git(dir, "init", "-q"); git(dir, "add", "-A")
    // Passing the identity with -c lets the commit succeed on machines with no git user
    // configured.
    git(dir, "-c", "user.name=t", "-c", "user.email=t@localhost", "commit", "-qm", "init")
    git(dir, "rev-parse", "HEAD")
  }

  /** Starts sbt, logging to sbt.log, without this machine's CircleCI variables. */
  def start(dir: File, env: Map[String, String], commands: String*): java.lang.Process = {
    // The launcher path is relative to the working directory, so the tests must run where
    // target/dependency holds that jar.
    val builder = new ProcessBuilder(Seq("java", "-jar", new File("target/dependency/sbt-launch-1.10.7.jar").getAbsolutePath) ++ commands: _*)
      .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "sbt.log"))
    // CIRCLE_ variables are removed before env is applied, so only the given map decides which
    // circle keys are Some.
    builder.environment.keySet.removeIf(_.startsWith("CIRCLE_"))
    env.foreach(e => builder.environment.put(e._1, e._2))
    builder.start()
  }

  /** Runs sbt to its end and returns its log. */
  def run(dir: File, env: Map[String, String], commands: String*): String = {
    val sbt = start(dir, env, commands: _*)
    // Closing stdin gives sbt end of input instead of an open console.
    sbt.getOutputStream.close()
    // waitFor returns false on timeout, which fails the assertion; the log is the message when the
    // exit code is not 0.
    assertTrue(sbt.waitFor(15, MINUTES))
    val log = IO.read(new File(dir, "sbt.log"))
    assertEquals(log, 0, sbt.exitValue)
    log
  }

  def buildInfo(log: String, project: String): String =
    // Matches the line Main prints, such as "BuildInfo a Map(...)"; if none is found, the whole
    // log becomes the error.
    log.linesIterator.find(_.startsWith(s"BuildInfo $project ")).getOrElse(throw new AssertionError(log))

  val main = "import pl.bridetix.BuildInfo\nobject Main extends App { println(s\"BuildInfo ${BuildInfo.name} ${BuildInfo.toMap}\") }"
  val scala = "ThisBuild / version := \"1.2.3\"\nThisBuild / scalaVersion := \"2.13.18\"\n"

  // One sbt run in a git repository with two CircleCI variables set; project b turns the CircleCI keys off.
  lazy val repository = project("", "a/Main.scala" -> main, "b/Main.scala" -> main, "build.sbt" -> (scala +
    """lazy val a = project.enablePlugins(FpBuildInfoPlugin).settings(isPlayProject := false)
      |lazy val b = project.enablePlugins(FpBuildInfoPlugin)
      |  .settings(isPlayProject := false, shouldAddCircleVariables := false)""".stripMargin))
  /**
   * The commit comes first so the build sees a HEAD hash to compare against.
   */
  lazy val (hash, log) = { val hash = commit(repository)
    (hash, run(repository, Map("CIRCLE_BRANCH" -> "feature/x", "CIRCLE_BUILD_NUM" -> "42"), "a/run", "b/run")) }
}

class FpBuildInfoPluginTest {
  import FpBuildInfoPluginTest._

  def assertHolds(text: String, parts: String*): Unit = parts.foreach(p => assertTrue(text, text.contains(p)))

  @Test def buildInfoOfABuild(): Unit = assertHolds(buildInfo(log, "a"), "version -> 1.2.3",
    "scalaVersion -> 2.13.18", "sbtVersion -> 1.10.7", "hostname -> " + InetAddress.getLocalHost.getHostName,
    "whoami -> " + sys.props("user.name"), "buildTimestamp -> ", s"gitHash -> Some($hash)",
    s"gitBranch -> Some(${git(repository, "rev-parse", "--abbrev-ref", "HEAD")})")

  @Test def outsideGitTheGitKeysAreNone(): Unit = {
    // No git commit is made here, and the project name defaults to the directory name, hence
    // dir.getName below.
    val dir = project("", "Main.scala" -> main, "build.sbt" -> (scala +
      "enablePlugins(FpBuildInfoPlugin)\nisPlayProject := false"))
    assertHolds(buildInfo(run(dir, Map.empty, "run"), dir.getName), "gitHash -> None", "gitBranch -> None")
  }

  @Test def circleVariables(): Unit = {
    assertHolds(buildInfo(log, "a"), Seq("circleBranch -> Some(feature/x)", "circleBuildNum -> Some(42)") ++
      Seq("BuildUrl", "Job", "PrNumber", "PullRequest", "Username", "Sha1").map(k => s"circle$k -> None"): _*)
    assertFalse(buildInfo(log, "b").contains("circle"))
  }

  def get(port: Int, path: String) = new URL(s"http://localhost:$port$path").openConnection().asInstanceOf[HttpURLConnection]

  @Test def versionEndpointAndRouteAddedOnce(): Unit = {
    // The root application runs; off turns the routing off; bare has no conf/routes.
    val routes = "GET /hello controllers.Hello.index\n"
    val dir = project("addSbtPlugin(\"com.typesafe.play\" % \"sbt-plugin\" % \"2.9.11\")",
      "conf/routes" -> routes, "off/conf/routes" -> routes, "conf/application.conf" -> "", "app/controllers/Hello.scala" -> ("package controllers\nimport play.api.mvc._\nclass Hello @javax.inject.Inject()" +
        "(c: ControllerComponents) extends AbstractController(c) { def index = Action(Ok) }"), "build.sbt" -> (scala +
        """lazy val root = (project in file(".")).enablePlugins(PlayScala, FpBuildInfoPlugin)
          |  .settings(libraryDependencies += guice)
          |lazy val off = project.enablePlugins(PlayScala, FpBuildInfoPlugin).settings(shouldAddPlayRouting := false)
          |lazy val bare = project.enablePlugins(PlayScala, FpBuildInfoPlugin)""".stripMargin))
    val hash = commit(dir)
    // Binding port 0 picks a free port, which is released so the Play run can bind it.
    val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    val sbt = start(dir, Map.empty, "off/copyResources", "bare/package", s"run $port")
    try {
      // 450 tries of 2 seconds give 15 minutes, the same limit run uses; the loop also stops once
      // sbt exits.
      var tries = 450
      while (Try(get(port, "/hello").getResponseCode).isFailure && sbt.isAlive && tries > 0) { tries -= 1; Thread.sleep(2000) }
      assertEquals(IO.read(new File(dir, "sbt.log")), 200, get(port, "/hello").getResponseCode)
      val version = get(port, "/version")
      assertEquals(200, version.getResponseCode)
      // circleJob is null because every CIRCLE_ variable was removed from sbt's environment.
      assertHolds(IO.readStream(version.getInputStream), "\"name\":\"root\"", "\"version\":\"1.2.3\"", s""""gitHash":"$hash"""", "\"circleJob\":null")
    } finally { sbt.destroy(); sbt.waitFor(1, MINUTES) }
    // Rereads the file on each call, so the count is taken again after the second sbt run.
    val versionLines = () => IO.readLines(new File(dir, "conf/routes")).count(_.contains("/version"))
    assertEquals(1, versionLines())
    assertTrue(IO.read(new File(dir, "conf/routes")).startsWith(routes))
    assertEquals(routes, IO.read(new File(dir, "off/conf/routes")))
    assertFalse(new File(dir, "bare/conf/routes").exists)
    assertFalse(new File(dir, "bare/target/scala-2.13/classes/routes").exists)
    // A second copyResources must not add the /version route again.
    run(dir, Map.empty, "copyResources")
    assertEquals(1, versionLines())
  }
}

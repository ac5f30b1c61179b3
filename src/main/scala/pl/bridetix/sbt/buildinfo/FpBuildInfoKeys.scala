/*
 * Declares three Boolean sbt setting keys in a trait, so any build object mixing it in exposes
 * them as members.
 */
package pl.bridetix.sbt.buildinfo

import sbt.settingKey

trait FpBuildInfoKeys {
  lazy val isPlayProject = settingKey[Boolean]("determine if current project use playframework")
  lazy val shouldAddPlayRouting = settingKey[Boolean]("flag that enables adding /version routing to conf/routes")
  lazy val shouldAddCircleVariables = settingKey[Boolean]("should add circle environment settings to build info object")
}

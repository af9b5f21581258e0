package com.obtevan.kalaamscar.screen

import android.os.SystemClock
import android.util.Log
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * classId 0 is the long-running poll loop and 9 polls engine state in a loop. The other ids are
 * single steps, several of which the loop posts to service.main so shared flags change there.
 */
internal class ScreenServiceTask(private val service: ScreenService, private val classId: Int) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                var failures = 0
                while (service.running) {
                    try {
                        if (service.link.baseUrl == null) {
                            if (service.link.discover() == null) {
                                service.poke.poll(3000, TimeUnit.MILLISECONDS)   // a poke can wake us early
                                continue
                            }
                            failures = 0   // fresh tether: start a clean count
                        }
                        // Read before GET /state, so a command that completes during the fetch
                        // bumps commandGen past gen (e.g. gen 4, commandGen now 5).
                        val gen = service.commandGen.get()
                        val state = JSONObject(service.link.request("GET", "/state", null, 8000))
                        if (state.optBoolean("bye")) {
                            // The phone ended the drive: drop the link, end our side of the drive
                            // and re-discover in case a new drive is already starting.
                            service.link.baseUrl = null
                            failures = 0
                            service.refusedCount = 0
                            service.phoneEnded = true
                            // phoneSaidBye runs on the main thread, not on this poll thread.
                            service.main.post(ScreenServiceTask(service, 1))
                            service.poke.poll(3000, TimeUnit.MILLISECONDS)
                            continue
                        } else {
                            service.phoneEnded = false
                            failures = 0
                            // A successful poll proves the link is alive: leave weak-link mode and
                            // reset the refusal streak.
                            service.refusedCount = 0
                            service.lastPollOkAt = SystemClock.elapsedRealtime()
                            if (service.weakLink) service.main.post(ScreenServiceTask(service, 2))
                            // One check for an over-the-air update once the tether is up.
                            if (!service.updateChecked) {
                                service.updateChecked = true
                                try {
                                    val update = JSONObject(service.link.request("GET", "/update", null, 5000))
                                    val offered = update.optInt("version")
                                    if (offered > 156) {
                                        service.main.post(UpdateOffered(offered, 0, service))
                                    }
                                } catch (_: Exception) {}
                            }
                            // lastProblem is cleared on the main thread; this thread only checks
                            // it.
                            if (service.lastProblem != null) service.main.post(ScreenServiceTask(service, 3))
                            // Only pull the steps from /nav/route when the app's route version moved.
                            val ver = state.optJSONObject("nav")?.optInt("routeVersion", 0) ?: 0
                            // steps stays null when the version did not change, so no route was
                            // fetched this round.
                            val hasNewRoute = ver != service.routeVersion
                            val steps = if (hasNewRoute) {
                                val nav = JSONObject(service.link.request("GET", "/nav/route", null, 5000))
                                ScreenService.parseRoute(nav)
                            } else null
                            service.main.post(ApplyPhoneState(service, state, gen, ver, steps))
                        }
                        failures = 0
                        // One wait of 1000 ms, or 2000 ms in light mode; a poke ends it early.
                        service.poke.poll(if (service.lightMode) 2000 else 1000, TimeUnit.MILLISECONDS)
                        // Skips the wait at the bottom of the loop, which only the failure path
                        // uses.
                        continue
                    } catch (_: InterruptedException) { break }
                      catch (e: Exception) {
                          failures++
                          Log.w("ScreenService", "Poll failed ($failures): ${e.message}")
                          // Writes failure 1 and every 30th (30, 60, …) so a long outage does not
                          // flood the crash log.
                          if (failures == 1 || failures % 30 == 0)
                              CrashGuard.append(service, "WARN", "poll failed ($failures): $e")
                          val msg = e.message
                          // Once the drive is over, failures still count but post no notices and
                          // never touch the weak-link or refusal state.
                          if (service.phoneEnded) {
                              // Drive already over: re-discover, no "connecting…" noise.
                              service.link.baseUrl = null
                              service.poke.poll(3000, TimeUnit.MILLISECONDS)
                              continue
                          }
                          when {
                              msg.isNullOrBlank() -> {}                           // nothing diagnosable to show
                              msg == service.lastProblem -> {}                    // don't re-post an identical notice
                              else -> service.main.post(ScreenNoticeTask(service, msg))
                          }
                          // Any failure other than a refused connection marks the link as weak until
                          // the next successful poll.
                          if (!service.weakLink && !ScreenService.refused(e)) {
                              // weakLink is only read here; the change itself happens on the main
                              // thread.
                              service.main.post(ScreenServiceTask(service, 4))
                          }
                          // A refused connection means the phone stopped its server; two in a row end
                          // our side of the drive.
                          if (ScreenService.refused(e)) {
                              service.refusedCount++
                              if (service.weakLink) service.main.post(ScreenServiceTask(service, 5))
                          }
                          // Drop the link after two refusals, or after three failures with no good
                          // poll for 30 seconds.
                          val refusedTwice = service.refusedCount >= 2
                          // For example, with the last good poll at 100 000 ms and now at 131 000
                          // ms, 31 000 > 30 000, so the link is stale.
                          val stale = failures >= 3 &&
                              (android.os.SystemClock.elapsedRealtime() - service.lastPollOkAt) > 30_000
                          if (refusedTwice || failures >= 3 && stale) {
                              // Clear the counters before the next discovery so the new tether
                              // starts clean.
                              service.refusedCount = 0
                              service.weakLink = false
                              service.link.baseUrl = null
                              // Two refusals take priority over staleness. phoneEnded makes later
                              // failures re-discover quietly.
                              if (refusedTwice) {
                                  service.phoneEnded = true
                                  service.main.post(ScreenServiceTask(service, 6))
                              } else service.main.post(ScreenServiceTask(service, 7))
                          }
                      }
                    // Wait on the failure path. An interrupt ends the loop.
                    try { service.poke.poll(if (service.lightMode) 2000 else 1000, TimeUnit.MILLISECONDS) }
                    catch (_: InterruptedException) { break }
                }
            }
            1 -> service.phoneSaidBye()

            2 -> { service.weakLink = false; service.notifyChanged() }
            3 -> { service.lastProblem = null; service.notifyChanged() }
            4 -> { service.weakLink = true; service.notifyChanged() }
            5 -> { service.weakLink = false; service.notifyChanged() }

            6 -> service.phoneSaidBye()

            7 -> {
                service.stopEngine()
                // Clear the "connected" flag when the tether was dropped to retry a spotty link.
                if (service.connected) { service.connected = false; service.notifyChanged() }
            }

            8 -> if (service.speaking) {
                // Cut the direction short and give the music its level back directly.
                service.tts?.stop()
                service.speaking = false
                service.applyVolume()
            }

            9 -> {
                // Follow the phone's engine state while the engine sound runs
                while (true) {
                    val eg = service.engine
                    // Stop when the engine is gone or stopped, or when the tether was dropped.
                    if (eg == null || !eg.running || service.link.baseUrl == null) break
                    try {
                        val j = JSONObject(service.link.request("GET", "/engine", null, 1500))
                        // The phone reports the engine off: stop it on the main thread and end
                        // this loop.
                        if (!j.optBoolean("on")) { service.main.post(ScreenServiceTask(service, 10)); break }
                        // rpm becomes null when the reply has no rpm field.
                        service.engineRpm = if (j.has("rpm")) j.optDouble("rpm") else null
                    } catch (_: InterruptedException) { break } catch (_: Exception) {}
                    try { Thread.sleep(120) } catch (_: InterruptedException) { break }
                }
                // Runs on every exit, including an interrupt.
                service.enginePolling = false
            }

            10 -> service.stopEngine()

            11 -> {
                // Retry timer fired: forget the applied stream and wake the poll so it is applied again.
                service.retryPending = false
                service.currentStream = null
                service.appliedEpoch = -1
                service.poke.offer(Unit)
            }

            else -> { service.speaking = false; service.applyVolume() }
        }
    }
}

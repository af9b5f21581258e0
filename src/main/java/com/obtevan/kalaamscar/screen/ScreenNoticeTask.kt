package com.obtevan.kalaamscar.screen

/** Either shows an error as the screen's status, or tells the phone at a base URL goodbye. */
internal class ScreenNoticeTask private constructor(
    private val service: ScreenService,
    private val s: String,
    private val classId: Int,
) : Runnable {
    /**
     * The argument order picks the behaviour: (service, s) shows s as status, while (s, service)
     * says goodbye to base URL s.
     */
    constructor(service: ScreenService, s: String) : this(service, s, 1)

    constructor(s: String, service: ScreenService) : this(service, s, 0)

    override fun run() {
        when (classId) {
            // Best-effort: any failure is dropped.
            0 -> try {
        fetch(
                s + "/bye",
                "POST",
                "{}",
                1500,
                1500,
                service.link.pin,
            )
      } catch (_: Exception) {}

            else -> {
                service.lastProblem = s; service.notifyChanged()
            }
        }
    }
}

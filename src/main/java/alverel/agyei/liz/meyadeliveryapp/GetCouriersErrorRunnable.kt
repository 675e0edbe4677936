package alverel.agyei.liz.meyadeliveryapp

class GetCouriersErrorRunnable(val listener: GetCouriersListener) : Runnable {
  override fun run() {
    // The holder stays empty until onBefore runs, and hiding is skipped then.
    listener.dialog.element?.hide()
  }
}

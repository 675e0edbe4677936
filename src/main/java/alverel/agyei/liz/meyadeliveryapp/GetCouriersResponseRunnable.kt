package alverel.agyei.liz.meyadeliveryapp

class GetCouriersResponseRunnable(val listener: GetCouriersListener) : Runnable {
  override fun run() {
    // Hides the listener's dialog; with none, nothing is hidden.
    listener.dialog?.hide()
  }
}

package alverel.agyei.liz.meyadeliveryapp

class GetDriversErrorRunnable(val listener: GetDriversListener) : Runnable {
  override fun run() {
    // Runs on the UI thread. No dialog means nothing is hidden.
    listener.dialog?.hide()
  }
}

package alverel.agyei.liz.meyadeliveryapp

class GetDriversErrorRunnable(val listener: GetDriversListener) : Runnable {
  override fun run() {
    // Runs on the UI thread. An empty holder means nothing is hidden.
    listener.dialog.element?.hide()
  }
}

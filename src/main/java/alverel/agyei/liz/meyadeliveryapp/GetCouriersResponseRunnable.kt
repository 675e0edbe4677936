package alverel.agyei.liz.meyadeliveryapp

class GetCouriersResponseRunnable(val listener: GetCouriersListener) : Runnable {
  override fun run() {
    // Hides whatever dialog the listener's shared holder holds; an empty holder is skipped.
    listener.dialog.element?.hide()
  }
}

/**
 * Runs as a background thread, started by its constructor, that calls OnTpIdle on the given
 * CAppShare about every 100 ms until stopReport sets the volatile flag; exceptions are logged and
 * the loop continues.
 */
class JniARMBufferReporter extends Thread
{
        CAppShare m_appShare = null;
        volatile boolean m_stop = false;
        JniARMBufferReporter(CAppShare w)
        {
            m_appShare = w;
            start();
        }
        public void stopReport()
        {
            m_stop = true;
        }
        public void run()
        {
            while (!m_stop)
            {
                try {
                    sleep(100);
                    m_appShare.OnTpIdle();
                } catch (Exception e) {
                    log.traceException(e);
                }
            }
        }
}

package unnamed;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Collection of dispatch job items, looked up by sequence number when a response is received.
 */
public class DispatchJobQueue {

  /**
   * add, isEmpty, toArray, takeBySequence and peekFirst lock this queue. The list holds only
   * DispatchJob instances.
   */
  private final LinkedList jobs = new LinkedList();

  public final synchronized void add(DispatchJob job) {
    jobs.add(job);
  }

  /**
   * Is true if there are no jobs.
   */
  public final synchronized boolean isEmpty() {
    return jobs.isEmpty();
  }

  /**
   * Returns the jobs as array.
   */
  public final synchronized DispatchJob[] toArray() {
    return (DispatchJob[])jobs.toArray(new DispatchJob[0]);
  }

  /**
   * Returns the dispatch job with the given sequence number, removing it from the queue if requested.
   */
  public final synchronized DispatchJob takeBySequence(short sequence, boolean remove) {
    Iterator iter = jobs.iterator();
    while (iter.hasNext()) {
      DispatchJob job = (DispatchJob) iter.next();
      // Linear search in insertion order; the first job with a matching sequence wins.
      if (sequence == job.sequence) {
        // When not removed, later packets with the same sequence find the same job again.
        if (remove) {
          iter.remove();
        }
        return job;
      }
    }
    assert !iter.hasNext();
    // An unknown sequence is a hard failure. The head of the queue is included to help diagnose
    // it.
    throw new RuntimeException("Invalid sequence number " + sequence +
      ", first on queue: " + peekFirst());
  }

  @Override
  public String toString() {
    return "DispatchJobQueue[size=" + jobs.size() + "]";
  }

  private synchronized DispatchJob peekFirst() {
    return jobs.isEmpty() ? null : (DispatchJob)jobs.getFirst();
  }
}

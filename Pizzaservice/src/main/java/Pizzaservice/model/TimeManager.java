package Pizzaservice.model;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.joda.time.DateTime;
import org.torbelor.core.database.Database;
import org.torbelor.core.shop.Shop;

/**
 * Contains methods to set up a new time offset and to get the current global
 * DateTime.
 */
public class TimeManager {
	/** Default offset. */
	static final long defaultOffset = 0;

	/** Default start. */
	static final long defaultStart = 6 * 60 * 60 * 1000; // 06:00
	
	/** Default end. */
	static final long defaultEnd = 22 * 60 * 60 * 1000;  // 22:00
	
	/** Default baking time. */
	static final long defaultBakingTime = 5 * 60 * 1000; // 5min
	
	/** The EntityManagerFactory. */
	private final EntityManagerFactory emf = Database.INSTANCE.getEntityManagerFactory();

	/**
	 * Looks up all Times stored in the times table and returns them as a list.
	 *
	 * @return a list of all times
	 */
	@SuppressWarnings("unchecked")
	public List<Time> findAllTimes() {
		EntityManager em = this.emf.createEntityManager();
		try {
			Query query = em.createQuery("SELECT t FROM Time t");
			final List<Time> times = query.getResultList();
			return times;
		} finally {
			em.close();
		}
	}

	/**
	 * Add a Time to the times table.
	 *
	 * @param time
	 *            the time to add
	 */
	public void addTime(final Time time) {
		Database.INSTANCE.inTransaction(em -> em.persist(time));
	}
	
	/**
	 * Merge the current Time specified by time.id by the given one.
	 *
	 * @param time
	 *            the new time
	 */
	public void mergeTime(final Time time) {
		Database.INSTANCE.inTransaction(em -> em.merge(time));
	}
	
	/**
	 * Remove a time from the times table.
	 *
	 * @param time
	 *            the Time to remove
	 */
	private void removeTime(final Time time) {
		Database.INSTANCE.inTransaction(em -> em.remove(em.merge(time)));
	}

	/**
	 * Remove all times from the times table.
	 *
	 * @param times
	 *            the Times to remove
	 */
	private void removeTimes(final Iterable<Time> times) {
		for (Time time : times) {
			this.removeTime(time);
		}
	}

	/**
	 * Gets the offset of the time.
	 *
	 * @return the offset
	 */
	public long getOffset() {
		// Only the first row is read, and setTime keeps at most one row. With no row, the offset
		// is 0.
		List<Time> allTimes = findAllTimes();

		long offset = defaultOffset;
		if (!allTimes.isEmpty()) {
			offset = allTimes.get(0).getOffset();
		}
		return offset;
	}

	/**
	 * Gets the start of the times table.
	 *
	 * @return the start
	 */
	public long getStart() {
		List<Time> allTimes = findAllTimes();

		long start = defaultStart;
		if (!allTimes.isEmpty()) {
			start = allTimes.get(0).getStart();
		}
		return start;
	}
	
	/**
	 * Gets the end of the times table.
	 *
	 * @return the end
	 */
	public long getEnd() {
		List<Time> allTimes = findAllTimes();

		long end = defaultEnd;
		if (!allTimes.isEmpty()) {
			end = allTimes.get(0).getEnd();
		}
		return end;
	}
	
	/**
	 * Gets the baking time.
	 *
	 * @return the baking time
	 */
	public long getBakingTime() {
		List<Time> allTimes = findAllTimes();

		long bakingTime = defaultBakingTime;
		if (!allTimes.isEmpty()) {
			bakingTime = allTimes.get(0).getBakingTime();
		}
		return bakingTime;
	}

	/**
	 * Get the current time represented by this class.
	 *
	 * @return the complete time
	 */
	public DateTime getDateTime() {
		final long offset = this.getOffset();
		if (offset >= 0) {
			// A negative offset is subtracted by its absolute value. For example, -3600000 moves
			// the time back one hour.
			return Shop.INSTANCE.getTime().getDateTime().plus(offset);
		} else {
			return Shop.INSTANCE.getTime().getDateTime().minus(-offset);
		}
	}

	/**
	 * Get the current time represented by this class.
	 *
	 * @return the complete time
	 */
	public Date getDate() {
		return this.getDateTime().toDate();
	}

	/**
	 * Insert a time in the times table by overwriting the old time.
	 *
	 * @param time
	 *            the time to set
	 */
	public void setTime(Time time) {
		// Every old row is deleted before the new one is added, so at most one Time stays in the
		// table. Each deletion runs in its own transaction.
		removeTimes(findAllTimes());
		addTime(time);
	}
}

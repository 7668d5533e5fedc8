package Pizzaservice.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A row of the times table: the offset to the shop's clock, the opening hours (start and end as
 * milliseconds of the day) and the baking time, all in milliseconds.
 */
@Entity
public class Time {

	@Id
	@GeneratedValue
	private long id;

	/**
	 * Added to the shop's clock by TimeManager.getDateTime. A negative value moves that clock
	 * back.
	 */
	private long offset;
	private long start;
	private long end;
	private long bakingTime;

	/**
	 * JPA needs a no-argument constructor. Application code uses the four-argument one.
	 */
	@Deprecated
	protected Time() {
	}

	public Time(long offset, long start, long end, long bakingTime) {
		this.offset = offset;
		this.start = start;
		this.end = end;
		this.bakingTime = bakingTime;
	}

	public long getOffset() {
		return offset;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public long getBakingTime() {
		return bakingTime;
	}
}

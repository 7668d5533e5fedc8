/*
 * Spring MVC controller for the admin statistics tabs of the shared "index" view, and for moving
 * the application clock forward. The tab handlers each build a window ending at timeManager's
 * current time (one day, one week or three months). For every WareItem in stock they produce a row
 * of four strings: product name, quantity subtracted, quantity added, and quantity within that
 * window. The plusOneDay and plusOneWeek handlers first raise the stored time offset, then build a
 * one-day table. Every handler puts the table under "dayList" with an "existList" flag, sets
 * "jspAdmin" to the matching tab template, and points the other role keys to notice.jsp.
 */
package Pizzaservice.controller;

import Pizzaservice.model.Employee;
import Pizzaservice.model.Stock;
import Pizzaservice.model.Time;
import Pizzaservice.model.TimeInterval;
import Pizzaservice.model.TimeManager;
import Pizzaservice.model.UserManager;
import Pizzaservice.model.WareItem;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.joda.time.DateTime;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class StatisticController {
	private final UserManager userManager;
	private final TimeManager timeManager;
	/**
	 * Stock is queried for every WareItem in each statistics handler. It is created once here and
	 * reused across requests.
	 */
	private Stock stock;
	
	public StatisticController() {
		userManager = new UserManager();
		timeManager = new TimeManager();
		stock = new Stock();
	}
	
	@RequestMapping("/statistices")
	public ModelAndView statistices(ModelAndView mav, HttpSession session) {
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);

		// The day tab fills "dayList" and "existList" into this same ModelAndView. The returned
		// value is ignored, and the keys set afterwards repeat what statisticDayTab already set.
		statisticDayTab(mav, session);

		//set Jsps
		mav.addObject("jspAdmin", "templates/tabStatisticDay.jsp");
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		return mav;
	}
	
	@RequestMapping("/statisticDayTab")
	public ModelAndView statisticDayTab(ModelAndView mav, HttpSession session) {
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		
		DateTime now = timeManager.getDateTime();
		// 86400000 ms is 24 × 60 × 60 × 1000, so now.minus subtracts exactly one day of
		// milliseconds to give the start of the window.
		long timeValue = 86400000; //day
		TimeInterval dayInterval = new TimeInterval(now.minus(timeValue), now);
		
		List<List<String>> dayStatistics = new LinkedList<List<String>>();
		
		for (WareItem wareitem : stock.find(WareItem.class)) {
			List<String> items = new LinkedList<String>();
			items.add(wareitem.getProduct().getName());
			// The row order is name, subtracted, added, quantity. The view gets each row as a
			// plain list of strings, so the columns are matched by position.
			items.add(wareitem.calcSubtractedQuantityInTimeInterval(dayInterval).toString());
			items.add(wareitem.calcAddedQuantityInTimeInterval(dayInterval).toString());
			items.add(wareitem.calcQuantityInTimeInterval(dayInterval).toString());
			dayStatistics.add(items);
		}
		
		// "dayList" is added only when stock holds at least one WareItem, so the view must check
		// "existList" before reading it.
		boolean existList = false;
		if (dayStatistics.isEmpty()) {
			existList = false;
		}else {
			existList = true;
			mav.addObject("dayList", dayStatistics);
		}
		mav.addObject("existList", existList);


		//set Jsps
		mav.addObject("jspAdmin", "templates/tabStatisticDay.jsp");
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		return mav;
	}
	
	@RequestMapping("/statisticWeekTab")
	public ModelAndView statisticWeekTab(ModelAndView mav, HttpSession session) {
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		
		DateTime now = timeManager.getDateTime();
		// 604800000 ms is 7 × 86400000, one week. The variable keeps the name dayInterval, but
		// here it spans seven days.
		long timeValue = 604800000; //week
		TimeInterval dayInterval = new TimeInterval(now.minus(timeValue), now);
		
		List<List<String>> dayStatistics = new LinkedList<List<String>>();
		
		for (WareItem wareitem : stock.find(WareItem.class)) {
			List<String> items = new LinkedList<String>();
			items.add(wareitem.getProduct().getName());
			items.add(wareitem.calcSubtractedQuantityInTimeInterval(dayInterval).toString());
			items.add(wareitem.calcAddedQuantityInTimeInterval(dayInterval).toString());
			items.add(wareitem.calcQuantityInTimeInterval(dayInterval).toString());
			dayStatistics.add(items);
		}
		
		boolean existList = false;
		if (dayStatistics.isEmpty()) {
			existList = false;
		}else {
			existList = true;
			mav.addObject("dayList", dayStatistics);
		}
		mav.addObject("existList", existList);
	

		//set Jsps
		mav.addObject("jspAdmin", "templates/tabStatisticWeek.jsp");
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		return mav;
	}
	
	@RequestMapping("/statisticQuarterTab")
	public ModelAndView statisticQuarterTab(ModelAndView mav, HttpSession session) {
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		
		DateTime now = timeManager.getDateTime();
		// minusMonths uses calendar months, so the window length varies. Joda clamps the day of
		// month, so 31 May minus 3 months gives 28 or 29 February.
		TimeInterval dayInterval = new TimeInterval(now.minusMonths(3), now);
		
		List<List<String>> dayStatistics = new LinkedList<List<String>>();
		
		for (WareItem wareitem : stock.find(WareItem.class)) {
			List<String> items = new LinkedList<String>();
			items.add(wareitem.getProduct().getName());
			items.add(wareitem.calcSubtractedQuantityInTimeInterval(dayInterval).toString());
			items.add(wareitem.calcAddedQuantityInTimeInterval(dayInterval).toString());
			items.add(wareitem.calcQuantityInTimeInterval(dayInterval).toString());
			dayStatistics.add(items);
		}
		
		boolean existList = false;
		if (dayStatistics.isEmpty()) {
			existList = false;
		}else {
			existList = true;
			mav.addObject("dayList", dayStatistics);
		}
		mav.addObject("existList", existList);


		//set Jsps
		mav.addObject("jspAdmin", "templates/tabStatisticQuarter.jsp");
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		return mav;
	}
	
	@RequestMapping("/plusOneDay")
	public ModelAndView plusOneDay(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		long timeValue = 86400000; //day
		// With no stored Time, the first record gets an offset of one day. Otherwise the first
		// record's offset is increased by one day: an offset of 86400000 becomes 172800000.
		if (timeManager.findAllTimes().isEmpty()) {
			// The new Time copies start, end and bakingTime from timeManager, so only the offset
			// changes.
			timeManager.setTime(new Time(timeValue, timeManager.getStart(), timeManager.getEnd(), timeManager.getBakingTime()));
		}else {
			long value = timeManager.findAllTimes().get(0).getOffset();
			timeManager.setTime(new Time(value+timeValue, timeManager.getStart(), timeManager.getEnd(), timeManager.getBakingTime()));
		}
		
		// The current time is read after setTime, so the window is computed from the state stored
		// just above.
		DateTime now = timeManager.getDateTime();
		TimeInterval dayInterval = new TimeInterval(now.minus(timeValue), now);
		
		List<List<String>> dayStatistics = new LinkedList<List<String>>();
		
		for (WareItem wareitem : stock.find(WareItem.class)) {
			List<String> items = new LinkedList<String>();
			items.add(wareitem.getProduct().getName());
			items.add(wareitem.calcSubtractedQuantityInTimeInterval(dayInterval).toString());
			items.add(wareitem.calcAddedQuantityInTimeInterval(dayInterval).toString());
			items.add(wareitem.calcQuantityInTimeInterval(dayInterval).toString());
			dayStatistics.add(items);
		}
		
		boolean existList = false;
		if (dayStatistics.isEmpty()) {
			existList = false;
		}else {
			existList = true;
			mav.addObject("dayList", dayStatistics);
		}
		mav.addObject("existList", existList);


		//set Jsps
		mav.addObject("jspAdmin", "templates/tabStatisticDay.jsp");
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		return mav;
	}
	
	@RequestMapping("/plusOneWeek")
	public ModelAndView plusOneWeek(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);

		// The week step works like plusOneDay but adds 604800000 ms to the first stored Time's
		// offset, or starts at that value when no Time exists.
		long timeValue = 604800000; //week
		if (timeManager.findAllTimes().isEmpty()) {
			timeManager.setTime(new Time(timeValue, timeManager.getStart(), timeManager.getEnd(), timeManager.getBakingTime()));
		}else {
			long value = timeManager.findAllTimes().get(0).getOffset();
			timeManager.setTime(new Time(value+timeValue, timeManager.getStart(), timeManager.getEnd(), timeManager.getBakingTime()));
		}
		
		DateTime now = timeManager.getDateTime();
		// The statistics here still cover only the last 86400000 ms before the shifted time, and
		// they are shown in the day tab template.
		TimeInterval dayInterval = new TimeInterval(now.minus(86400000), now);
		
		List<List<String>> dayStatistics = new LinkedList<List<String>>();
		
		for (WareItem wareitem : stock.find(WareItem.class)) {
			List<String> items = new LinkedList<String>();
			items.add(wareitem.getProduct().getName());
			items.add(wareitem.calcSubtractedQuantityInTimeInterval(dayInterval).toString());
			items.add(wareitem.calcAddedQuantityInTimeInterval(dayInterval).toString());
			items.add(wareitem.calcQuantityInTimeInterval(dayInterval).toString());
			dayStatistics.add(items);
		}
		
		boolean existList = false;
		if (dayStatistics.isEmpty()) {
			existList = false;
		}else {
			existList = true;
			mav.addObject("dayList", dayStatistics);
		}
		mav.addObject("existList", existList);

		//set Jsps
		mav.addObject("jspAdmin", "templates/tabStatisticDay.jsp");
		// As in the other handlers, only the admin sees the statistics. The telephone, baker,
		// delivery and store role keys show notice.jsp with the access-denied text.
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		return mav;
	}
}

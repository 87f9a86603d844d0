/*
 * Seeds the task store with sample data through LorreNixService: contexts in three categories,
 * top-level areas under the root project, sub-projects and a set of tasks, some with start, due or
 * completed dates relative to the current day. loadData must run against a service that can
 * already return its root project. getDate turns a day offset into a date-only value. createHugeDB
 * is a separate bulk loader that nests generated projects and tasks under existing projects.
 */
package com.lorrenix.core.service;

import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.TaskContextCategory;
import com.lorrenix.core.domain.TaskTiming;
import com.lorrenix.core.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class DBCreator {
	
	public static void loadData(LorreNixService serv) {
	
		// The guard goes only by project count: once a store holds more than one project, seeding
		// is skipped, so a second call adds nothing as long as getAllProjects counts what the
		// first call created.
		if (serv.getAllProjects().size() > 1) {
			// fixture probably already loaded
			return;
		}
		
		// The root project is the parent of every top-level area created below.
		Task pLife = serv.getRootProject();
		
		// loading test data
		
		// contexts and categories for them
		TaskContext workContext = serv.createContext("@work", TaskContextCategory.LOCATION);
		// Only the location contexts are kept in variables, because tasks below attach them; every
		// other context is created and not referenced again.
		TaskContext homeContext = serv.createContext("@home", TaskContextCategory.LOCATION);
		TaskContext shopContext = serv.createContext("@shop", TaskContextCategory.LOCATION);
		TaskContext cityContext = serv.createContext("@city", TaskContextCategory.LOCATION);
		
		// Situation contexts are created for their presence in the store only; no sample task uses
		// them.
		serv.createContext("@phone", TaskContextCategory.SITUATION);
		serv.createContext("@online", TaskContextCategory.SITUATION);
		serv.createContext("@commuting", TaskContextCategory.SITUATION);
		
		serv.createContext("@high energy", TaskContextCategory.SITUATION);
		serv.createContext("@low energy", TaskContextCategory.SITUATION);
		
		// Project-flow contexts, like the situation ones, are not linked to any task here.
		serv.createContext("1 - Analyze", TaskContextCategory.PROJECT_FLOW);
		serv.createContext("2 - Plan", TaskContextCategory.PROJECT_FLOW);
		serv.createContext("3 - Do!", TaskContextCategory.PROJECT_FLOW);
		serv.createContext("4 - Reflex", TaskContextCategory.PROJECT_FLOW);

		// projects and its tasks
		
		// common top level
		Task pWork = serv.createTask("Work", pLife);
		Task pWealth = serv.createTask("Wealth", pLife);
		Task pHome = serv.createTask("Home", pLife);
		Task pFamily = serv.createTask("Family", pLife);
		Task pSocial = serv.createTask("Social", pLife);
		Task pSelfDev = serv.createTask("Self Development", pLife);
		Task pFun = serv.createTask("Fun & Health", pLife);
		
		// specific projects
		Task amazonP = serv.createTask("Amazon Books", pWork);
		Task investP = serv.createTask("Develop invest plan", pWealth);
		Task modelP = serv.createTask("Make a model", pFun);
		Task campP = serv.createTask("Summer-camp", pFun);
		Task cellarP = serv.createTask("Build a wine cellar", pHome);
		Task mediaP = serv.createTask("Digitize old photos and videos", pHome);
		Task foundP = serv.createTask("Set up a foundation", pSocial);		
		
		// tasks
		Task t;
		
		// When a date is set after createTask, save(t) follows so the change is stored; tasks
		// without a date get no second save. This task starts on the current day (offset 0).
		t = serv.createTask("Find Getting Things Done", false, true, false, amazonP, new TaskContext[]{workContext}, TaskTiming.NEXT_ACTIONS);
		t.setStartDate(getDate(0));
		serv.save(t);
		
		t = serv.createTask("Find Android Developers Guide", false, true, false, amazonP, new TaskContext[]{workContext}, TaskTiming.SOMEDAY_MAYBE);
		t = serv.createTask("Find Road to Reality", false, false, true, amazonP, new TaskContext[]{homeContext}, TaskTiming.NEXT_ACTIONS);
		t = serv.createTask("Glue model aircraft", false, true, true, modelP, new TaskContext[]{homeContext}, TaskTiming.NEXT_ACTIONS);
		t = serv.createTask("Paint model aircraft", false, true, false, modelP, new TaskContext[]{homeContext}, TaskTiming.NEXT_ACTIONS);
		t = serv.createTask("Dig a hole for the cellar", false, false, false, cellarP, new TaskContext[]{homeContext}, TaskTiming.SOMEDAY_MAYBE);
		t = serv.createTask("Lay brick walls for cellar", false, false, false, cellarP, new TaskContext[]{homeContext}, TaskTiming.SOMEDAY_MAYBE);
		t = serv.createTask("Clean bathroom", false, false, true, pHome, new TaskContext[]{homeContext}, TaskTiming.NEXT_ACTIONS);
		// A null context array is passed for tasks that belong to no context.
		t = serv.createTask("Find someone to go to Tibet", false, true, false, pSocial, null, TaskTiming.SOMEDAY_MAYBE);
		
		t = serv.createTask("Prepare weekly report", false, false, true, pWork, new TaskContext[]{workContext}, TaskTiming.NEXT_ACTIONS);
		// Due one day ahead, for example the 15th when seeded on the 14th.
		t.setDueDate(getDate(1));
		serv.save(t);
		
		t = serv.createTask("Write some Android code", false, true, true, pWork, new TaskContext[]{workContext}, TaskTiming.NEXT_ACTIONS);

		t = serv.createTask("Check newby employee progress", false, true, false, pWork, new TaskContext[]{workContext}, TaskTiming.WAITING_FOR);
		t.setDueDate(getDate(3));
		serv.save(t);
		
		t = serv.createTask("Request invest info from bank", false, false, true, investP, null, TaskTiming.WAITING_FOR);
		t = serv.createTask("Learn market situation", false, true, false, investP, null, TaskTiming.INBOX);

		t = serv.createTask("Learn Spanish", false, false, false, pSelfDev, null, TaskTiming.SOMEDAY_MAYBE);
		// An offset of 365 crosses into the next year because Calendar.add carries into larger
		// fields.
		t.setDueDate(getDate(365));
		serv.save(t);
		
		t = serv.createTask("Go to the Zoo with children", false, true, false, pFamily, null, TaskTiming.NEXT_ACTIONS);
		// Starts seven days after the seeding day.
		t.setStartDate(getDate(7));
		serv.save(t);
		
		t = serv.createTask("Ride a bicycle", false, false, false, pFun, null, TaskTiming.NEXT_ACTIONS);
		t = serv.createTask("Go to gym", false, false, false, pFun, new TaskContext[]{cityContext}, TaskTiming.NEXT_ACTIONS);
		t = serv.createTask("Watch No Country For Old Men", false, false, false, pFun, new TaskContext[]{cityContext}, TaskTiming.NEXT_ACTIONS);
		t = serv.createTask("Watch Harry Potter 6", false, false, false, pFun, new TaskContext[]{cityContext}, TaskTiming.SOMEDAY_MAYBE);
		
		t = serv.createTask("Buy new backpack", false, true, true, campP, new TaskContext[]{shopContext}, TaskTiming.NEXT_ACTIONS);
		t = serv.createTask("Request new track info", false, false, false, campP, null, TaskTiming.WAITING_FOR);
		t = serv.createTask("Buy a GPS-enabled phone", false, true, false, campP, new TaskContext[]{shopContext}, TaskTiming.NEXT_ACTIONS);
		t = serv.createTask("Collect clothes for the camp", false, false, false, campP, new TaskContext[]{homeContext}, TaskTiming.INBOX);
		t = serv.createTask("Collect stuff for the camp", false, false, false, campP, new TaskContext[]{homeContext}, TaskTiming.INBOX);
		// t holds only the most recent task here, so just "Collect stuff for the camp" gets this
		// start date, not the clothes task above it.
		t.setStartDate(getDate(1));
		serv.save(t);

		t = serv.createTask("Buy new shoes", false, true, false, pHome, new TaskContext[]{shopContext}, TaskTiming.NEXT_ACTIONS);
		t = serv.createTask("Digitize old photos", false, false, false, mediaP, new TaskContext[]{homeContext}, TaskTiming.SOMEDAY_MAYBE);
		t = serv.createTask("Digitize old movies", false, true, false, mediaP, new TaskContext[]{homeContext}, TaskTiming.SOMEDAY_MAYBE);
		t = serv.createTask("Set up a foundation", false, false, false, foundP, new TaskContext[]{homeContext}, TaskTiming.INBOX);
		t = serv.createTask("Define targets for a foundation", false, false, false, foundP, new TaskContext[]{homeContext}, TaskTiming.INBOX);

		// completed task
		t = serv.createTask("Write LorreNix alpha ver", false, true, true, pWork, new TaskContext[]{workContext}, TaskTiming.COMPLETED);
		// A negative offset moves back: -5 gives a date five days before the seeding day.
		t.setCompletedDate(getDate(-5));
		serv.save(t);
		
	}
	
	/**
	 * Adds adjustment days to DateUtil's calendar and returns the result through tuneForDateOnly;
	 * for example, 0, 1, 7 and -5 give the start day, the next day, a week later and five days
	 * earlier.
	 */
	private final static Date getDate(int adjustment) {
		DateUtil dateUtil = new DateUtil();
		dateUtil.getCalendar().add(Calendar.DAY_OF_YEAR, adjustment);
		return dateUtil.tuneForDateOnly(dateUtil.getCalendar().getTime());
	}
	
	/**
	 * Adds 10000 entries under randomly chosen existing projects. About 10% are projects (around
	 * 1000) and about 9000 are tasks. Each new project joins that list, so later entries can nest
	 * below it. getAllProjects must return at least one project, because nextInt(0) throws
	 * IllegalArgumentException.
	 */
	private static void createHugeDB(LorreNixService service) {
		
		// loading lots of data
		List<Task> projects = new ArrayList<Task>(service.getAllProjects());
		// Two separate generators: one picks the parent, the other picks whether to add a task or
		// a project.
		Random projectSelector = new Random();
		Random taskOrProject = new Random();

		for (int i=0; i<10000; i++) {
			// creating a task or a project in a random existing project
			int pos = projectSelector.nextInt(projects.size());
			Task project = projects.get(pos);
			// nextDouble is in [0, 1); values up to 0.1 inclusive make a project, all others a
			// task.
			if (taskOrProject.nextDouble() > 0.1) {
				// create a task
				service.createTask("task" + i, project);
			} else {
				// create a project
				Task newProject = service.createTask("project" + i, project);
				// The list grows, so later nextInt calls range over it too: after this add, 3
				// projects become 4 and the range becomes 0 to 3.
				projects.add(newProject);
			}
		}
		
	}
	
}

/*
 * Models a job group's settings and its job dependency graph, and writes it to and reads it back
 * from a flat XML form. Inner GJob and JobSet objects each hold Modifier records (BEFORE, AFTER or
 * CONCURRENT, plus optional when, action and otherwise parts). addGJob, addJobSet and each
 * addModifier update the outer cursor fields currentGJob, currentJobSet and currentModifier, so
 * the current*() getters return whatever was added last. dependsUpon and isSatisfied walk every
 * GJob, then every JobSet, matching job names against modifier name lists. A static registry maps
 * group names to groups, and the int constructor records the newest group.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBPPersistent;
import com.welbenex.ebp.JobInput;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Holds one job group: its card settings, a list of single jobs (GJob) and a list of job sets
 * whose modifiers apply to every job in the set.
 */
public class JECJobGroup extends Statement { 
	public static enum Type {RUN, COPY, HOLD, JCLHOLD, SCAN, GENJCL, GENXML}
	public static enum OnError {SUSPEND,STOP, FLUSH}
	public static enum FlushType {ALLFLUSH, ANYFLUSH}
	public static enum CardType {BEFORE, AFTER, CONCURRENT}
	public static enum ModType {FLUSH, FAIL, SATISFY}
	
	public String jobName;
	public String jobAcctinfo;
	public String jobProgrammer;
	public Type jobType;
	public int jobID;
	private String jobUser;
	private String jobPassword;
	public String jobGroup;
	public String jobSecLabel;
	public OnError jobOnError;
	public Expression jobError;
	public String jobSysAff;
	public String jobSystem;
	public String jobScheduleEnvironment;
	/**
	 * Both lists are created by each constructor, so the dependency and name walks below never see
	 * them null.
	 */
	private LinkedList<GJob> jobGJobs;
	private LinkedList<JobSet> jobSets; 
	
	/**
	 * Builder cursors shared by the inner classes; the XML constructor also uses currentJobSet and
	 * currentGJob to decide where trailing sjob and modifier tags belong.
	 */
	private JobSet currentJobSet;
	private GJob currentGJob;
	private Modifier currentModifier;
	
	/**
	 * Non-static inner class, so it can only be created through a JECJobGroup instance.
	 */
	public class Modifier { 
		/**
		 * Names are kept as one comma-joined string, so a name containing a comma comes back as
		 * two entries from Names() and repr().
		 */
		private String modNames;
		private CardType modCard;
		private Expression modWhen;
		private ModType modOtherwise;
		private ModType modAction;
		
		public Modifier(CardType ct) { 
			modCard = ct;
			modNames = null;
			modWhen = null;
			modOtherwise = null;
			modAction = null;
		}
		/**
		 * Splits the joined names, e.g. "A,B" gives [A, B]; modNames must be set, and dependsUpon
		 * and isSatisfied call this on every modifier they visit.
		 */
		public String[] Names() { 
			return modNames.split(",");
		} 
		/**
		 * Appends rather than replaces: Name("A") then Name("B") leaves "A,B".
		 */
		public void Name(String name) { 
			if (modNames == null) { 
				modNames = name;
			} else { 
				modNames = modNames + "," + name;
			}
		}
		public CardType CardType() { 
			return modCard;
		}
			 public void When(Expression when) { 
			 	modWhen = when;
		} 
		 public Expression When() { 
			 return modWhen;
		 }
		 public void Action(ModType action) { 
			 modAction = action;
		 }
		 public ModType Action() { 
			 return modAction;
		 }
		 public void Otherwise(ModType otherwise) { 
			 modOtherwise = otherwise;
		 }
		 public ModType Otherwise() { 
			 return modOtherwise;
		 }
		 
		 public String toString() { 
			 return modCard + " " + modNames;
	 } 
		 
		 /**
			 * Used in generating the XML for the Job Group
			 */
			public String repr() { 
				// Writes an element named in lower case after the card type, e.g.
				// <after><when/><action>FLUSH</action><otherwise/><names><jobname>A</jobname></names></after>;
				// empty parts become self-closing tags so the reader can skip them.
				String output = ""; 
				output = output + "<" + JECJobGroup.toString(modCard) + ">";
				if (modWhen == null) { 
					output = output + "<when/>";
				} else { 
					output = output + "<when>" + modWhen.repr() + "</when>";
				}
				if (modAction == null) { 
					output = output + "<action/>";
				} else { 
					output = output + "<action>" + JECJobGroup.toString(modAction) + "</action>";
				}
				if (modOtherwise == null) { 
					output = output + "<otherwise/>";
				} else { 
					output = output + "<otherwise>" + JECJobGroup.toString(modOtherwise) + "</otherwise>";
				}
				if (modNames == null) { 
					output = output + "<names/>";
				} else { 
					output = output + "<names>";
					for (String aName: modNames.split(",")) {
						output = output + "<jobname>" + aName + "</jobname>";
					}
					output = output + "</names>";
				}
				
				output = output + "</" + JECJobGroup.toString(modCard) + ">";
				return output;
			}
			
			/**
			 * Constructor from xml
			 */
			public Modifier(EBPPersistent.XMLDoc xmlDoc, CardType ct) { 
				// The card type comes from the caller, which reads it from the enclosing tag name;
				// the other fields stay null unless their tags appear.
				modCard = ct;
				if (xmlDoc == null) { 
					return;
				}
				// Tags are taken in any order; unknown tags are skipped, and a null tag ends
				// reading early.
				while (xmlDoc.moreTags()) { 
					String nextTag = xmlDoc.nextTag();
					if (nextTag == null) {
						return;
					}
					if (nextTag.equals("when")) { 
						modWhen = new Expression(xmlDoc.nextXMLDoc());
					} else if (nextTag.equals("action")) { 
						modAction = modType(xmlDoc.nextString());
					} else if (nextTag.equals("otherwise")) { 
						modOtherwise = modType(xmlDoc.nextString());
					} else if (nextTag.equals("names")) { 
						EBPPersistent.XMLDoc innerXmlDoc = xmlDoc.nextXMLDoc();
						if (innerXmlDoc != null) { 
							// Each jobname entry is appended in document order, rebuilding the
							// same comma-joined form that Name(String) produces.
							while (innerXmlDoc.moreTags()) { 
								String innerTag = innerXmlDoc.nextTag();
								if ("jobname".equals(innerTag)) { 
									if (modNames == null) { 
										modNames = innerXmlDoc.nextString();
									} else { 
										modNames = modNames + "," + innerXmlDoc.nextString();
									}
								}
							}
						}
					}
				}
			}
	} // modifier class
	 
	 /**
	  * A single job in the group, with an optional flush type and its own list of modifiers.
	  */
	 public class GJob { 
		 private String GjobName;
		 private FlushType GjobFlushType;
		 private LinkedList<Modifier> Gmodifiers;
		 
		 public GJob() { 
			 GjobName = null;
			 GjobFlushType = null;
			 Gmodifiers = new LinkedList<Modifier>();
		 }
		 public String Name() { 
				return GjobName;
			} 
			public void Name(String name) { 
				GjobName = name;
			}
			
			public FlushType FlushType() { 
				return GjobFlushType;
			} 
			public void FlushType(FlushType type) { 
				GjobFlushType = type;
			}
			
			public LinkedList<Modifier> Modifiers() { 
				return Gmodifiers;
			}
			
			/**
			 * Sets the outer currentModifier as well as appending, so a caller can then fill in
			 * names, when and action through currentModifier().
			 */
			public void addModifier(CardType cardType) { 
				currentModifier = new Modifier(cardType);
				Gmodifiers.add(currentModifier);
			}
			public boolean cycle() { 
				//
				// no cycle checking is done
				//
				return false;
			}
			
			/**
			 * toString() of the Job - e.g. GJOB joba ALLFLUSH
			 */
			 public String toString() { 
				 // Gives e.g. "GJOB joba ALLFLUSH AFTER A,B " using Modifier.toString; a null
				 // flush type leaves an empty slot between the spaces.
				 String rc = "GJOB " + GjobName + " " + (GjobFlushType == null?"":GjobFlushType) + " ";
				 for (Modifier mod: Gmodifiers) { 
					 rc = rc + mod + " ";
				 }
				 return rc;
		 } 
			 
			/**
			 * Used in generating the XML for the Job Group
			 */
			public String repr() { 
				String output = ""; 
				output = output + "<gjob>";
				output = output + "<name>" + GjobName + "</name>";
				if (GjobFlushType == null) { 
					output = output + "<flushtype/>";
				} else { 
					output = output + "<flushtype>" + JECJobGroup.toString(GjobFlushType) + "</flushtype>";
				}
				// Modifiers go after the closing gjob tag, not inside it; GJob(XMLDoc) reads only
				// name and flushtype, and the group's XML constructor attaches the following
				// modifier tags to this job.
				output = output + "</gjob>";
				if (Gmodifiers != null) { 
					for (Modifier mod: Gmodifiers) {
						output = output + mod.repr();
					}
				}
				return output;
			}
			
			/**
			 * Constructor from xml
			 */
			public GJob(EBPPersistent.XMLDoc xmlDoc) { 
				Gmodifiers = new LinkedList<Modifier>();
				if (xmlDoc == null) { 
					return;
				}
				// Reads only name and flushtype; the modifier list is created empty and is filled
				// by the caller from the sibling tags that follow.
				while (xmlDoc.moreTags()) { 
					String nextTag = xmlDoc.nextTag();
					if (nextTag == null) {
						return;
					}
					if (nextTag.equals("name")) { 
						GjobName = xmlDoc.nextString();
					} else if (nextTag.equals("flushtype")) { 
						GjobFlushType = flushType(xmlDoc.nextString());
					}
				}
			}
	 }
	 
	 public LinkedList<GJob> GJobs() { 
		 return jobGJobs;
	 }
	
	 /**
	  * A member of a job set; it has no modifiers of its own because the set's modifiers cover it.
	  */
	 public class SJob { 
		 private String SjobName;
		 private FlushType SjobFlushType;
		 
		 public SJob() { 
			 SjobName = null;
			 SjobFlushType = null;
		 }
		 public String Name() { 
				return SjobName;
			} 
			public void Name(String name) { 
				SjobName = name;
			}
			
			public FlushType FlushType() { 
				return SjobFlushType;
			} 
			public void FlushType(FlushType type) { 
				SjobFlushType = type;
			}
			
			/**
			 * toString() of the Job - e.g. GSJOB joba ALLFLUSH
			 */
			 public String toString() { 
				 return "GSJOB " + SjobName + " " + (SjobFlushType == null?"":SjobFlushType) + " ";
		 } 
			 
			/**
			 * Used in generating the XML for the Job Group
			 */
			public String repr() { 
				String output = ""; 
				output = output + "<sjob>";
				output = output + "<name>" + SjobName + "</name>";
				if (SjobFlushType == null) { 
					output = output + "<flushtype/>";
				} else { 
					output = output + "<flushtype>" + JECJobGroup.toString(SjobFlushType) + "</flushtype>";
				}
				output = output + "</sjob>";
				return output;
			}
			
			/**
			 * Constructor from xml
			 */
			public SJob(EBPPersistent.XMLDoc xmlDoc) { 
				// Reads only name and flushtype; any other tag is ignored.
				if (xmlDoc == null) { 
					return;
				}
				while (xmlDoc.moreTags()) { 
					String nextTag = xmlDoc.nextTag();
					if (nextTag == null) {
						return;
					}
					if (nextTag.equals("name")) { 
						SjobName = xmlDoc.nextString();
					} else if (nextTag.equals("flushtype")) { 
						SjobFlushType = flushType(xmlDoc.nextString());
					}
				}
			}
	 }
	 
	 /**
	  * A named set of SJobs whose modifiers apply to each member job.
	  */
	 public class JobSet { 
		 private String jobSetName;
		 private FlushType jobSetFlushType;
		 private LinkedList<SJob> jobSetSJobs;
		 private LinkedList<Modifier> jobSetModifiers;
		 
		 public JobSet() { 
			 jobSetName = null;
			 jobSetFlushType = null;
			 jobSetSJobs = new LinkedList<SJob>();
			 jobSetModifiers = new LinkedList<Modifier>();
		 }
		 
		 public String Name() { 
				return jobSetName;
			} 
			public void Name(String type) { 
				jobSetName = type;
			}
			
			public FlushType FlushType() { 
				return jobSetFlushType;
			} 
			public void FlushType(FlushType type) { 
				jobSetFlushType = type;
			}
			
			public LinkedList<SJob> SJobs() { 
				return jobSetSJobs;
			}
			public LinkedList<Modifier> Modifiers() { 
				return jobSetModifiers;
			}
			
			/**
			 * Unlike addGJob, this does not move any cursor; the new SJob is only reachable
			 * through SJobs().
			 */
			public void addSJob(String jobName) { 
				SJob currentSJob = new SJob();
				currentSJob.Name(jobName);
				jobSetSJobs.add(currentSJob);
			}
			/**
			 * Updates the outer currentModifier, so the most recent addModifier from either a GJob
			 * or a JobSet wins.
			 */
			public void addModifier(CardType cardType) { 
				currentModifier = new Modifier(cardType);
				jobSetModifiers.add(currentModifier);
			}
			public boolean cycle() { 
				//
				// no cycle checking is done
				//
				return false;
			}
			
			/**
			 * toString() of the Job Set - e.g. JOBSET seta ALLFLUSH
			 */
			 public String toString() { 
				 // Lists sjobs before modifiers, e.g. "JOBSET seta ALLFLUSH GSJOB a  BEFORE X ".
				 String rc = "JOBSET " + jobSetName + " " + (jobSetFlushType == null?"":jobSetFlushType) + " ";
				 for (SJob sjob: jobSetSJobs) {
					 rc = rc + sjob + " ";
				 }
				 for (Modifier mod: jobSetModifiers) { 
					 rc = rc + mod + " ";
				 }
				 return rc;
		 } 
			 
			/**
			 * Used in generating the XML for the Job Group
			 */
			public String repr() { 
				String output = ""; 
				output = output + "<jobset>";
				if (jobSetName == null) { 
					output = output + "<name/>";
				} else { 
					output = output + "<name>" + jobSetName + "</name>";
				}
				if (jobSetFlushType == null) { 
					output = output + "<flushtype/>";
				} else { 
					output = output + "<flushtype>" + JECJobGroup.toString(jobSetFlushType) + "</flushtype>";
				}
				// Unlike GJob, this writes the set's modifiers inside the jobset element and its
				// sjobs after it. JobSet(XMLDoc) reads the nested modifiers, and the group's XML
				// constructor adds the trailing sjobs to the most recent jobset.
				if (jobSetModifiers != null) { 
					for (Modifier mod: jobSetModifiers) {
						output = output + mod.repr();
					}
				}
				output = output + "</jobset>";
				if (jobSetSJobs != null) { 
					for (SJob sjob: jobSetSJobs) {
						output = output + sjob.repr();
					}
				}
				return output;
			}
			
			/**
			 * Constructor from xml
			 */
			public JobSet(EBPPersistent.XMLDoc xmlDoc) { 
				// Lists are created first so a set read from empty or null XML still walks cleanly
				// in dependsUpon and isSatisfied.
				jobSetModifiers = new LinkedList<Modifier>();
				jobSetSJobs = new LinkedList<SJob>();
				if (xmlDoc == null) { 
					return;
				}
				while (xmlDoc.moreTags()) { 
					String nextTag = xmlDoc.nextTag();
					if (nextTag == null) {
						return;
					}
					if (nextTag.equals("name")) { 
						jobSetName = xmlDoc.nextString();
					} else if (nextTag.equals("flushtype")) { 
						jobSetFlushType = flushType(xmlDoc.nextString());
					} else if (cardType(nextTag.toUpperCase()) != null) { 
						jobSetModifiers.add(new Modifier(xmlDoc.nextXMLDoc(), cardType(nextTag.toUpperCase())));
					}
				}
			}
	 }
	 
	 public LinkedList<JobSet> JobSets() { 
		 return jobSets;
	 }
	
	/**
	 * toString() of the Job Group - e.g. JOBGROUP Card: NAME=groupa ID=1
	 */
	 public String toString() { 
		 return "JOBGROUP Card: NAME=" + jobName + " ID=" + jobID;
	 }
	 
	 /**
	  * Returns "" for null, matching the empty-element convention used by the repr methods.
	  */
	 public static String toString(FlushType ft) { 
		 if (ft != null) {
				switch (ft) {
					case ALLFLUSH:
						return "ALLFLUSH";
					case ANYFLUSH:
						return "ANYFLUSH";
					default:
						break;
				}
			};
		 return "";
	 }
	 
	 /**
	  * Exact, case-sensitive match; anything else, including null, gives null, so an empty
	  * flushtype element reads back as no flush type.
	  */
	 public static FlushType flushType(String fts) { 
		 if ("ALLFLUSH".equals(fts)) { 
			 return FlushType.ALLFLUSH;
		 } else if ("ANYFLUSH".equals(fts)) { 
			 return FlushType.ANYFLUSH;
		 }
		 return null;
	 }
	 
	 /**
	  * Lower-case names here double as XML element names for modifiers.
	  */
	 public static String toString(CardType ct) { 
		 if (ct != null) {
				switch (ct) {
					case AFTER:
						return "after";
					case BEFORE:
						return "before";
					case CONCURRENT:
						return "concurrent";
					default:
						break;
				}
			};
		 return "";
	 }
	 
	 /**
	  * Upper-case only; callers with tag names must upper-case first.
	  */
	 public static CardType cardType(String cts) { 
		 if ("AFTER".equals(cts)) { 
			 return CardType.AFTER;
		 } else if ("BEFORE".equals(cts)) { 
			 return CardType.BEFORE;
		 }else if ("CONCURRENT".equals(cts)) { 
			 return CardType.CONCURRENT;
		 }
		 return null;
	 }
	 
	 public static String toString(ModType mt) { 
		 if (mt != null) {
			 switch (mt) {
			 	case FLUSH:
			 		return "FLUSH";
			 	case FAIL:
			 		return "FAIL";
			 	case SATISFY:
			 		return "SATISFY";
			 	default:
			 		break;
			 }
		 }
		 return "";
	 }
	 
	 /**
	  * Exact match on FLUSH, FAIL or SATISFY; other text or null yields null, which isSatisfied
	  * treats as "use the default".
	  */
	 public static ModType modType(String cts) { 
		 if ("FLUSH".equals(cts)) { 
			 return ModType.FLUSH;
		 } else if ("FAIL".equals(cts)) { 
			 return ModType.FAIL;
		 }else if ("SATISFY".equals(cts)) { 
			 return ModType.SATISFY;
		 }
		 return null;
	 }
	
	
	/**
	 * A null item is ignored so the existing name (the "" default) is kept.
	 */
	public void Name(String item) { 
		if (item == null) {
			return;
		}
		jobName = item;
	}
	
	public String Name() {
		return jobName;
	}
	
	/**
	 * Returns the int ID boxed; XML does not carry the ID, so a group read from XML reports 0.
	 */
	public Integer Id() { 
		return jobID;
	}
	
	public void Acctinfo(String item) { 
		if (item == null) {
			return;
		}
		// Strips the first and last characters when the value starts with '(' and is longer than
		// two, e.g. "(A1,B2)" becomes "A1,B2"; "()" is kept as is.
		if (item.length() > 2 && item.charAt(0) == '(') { 
			jobAcctinfo = item.substring(1,item.length()-1);
		} else {
			jobAcctinfo = item;
		}
	}
	
	public String Acctinfo() { 
		return jobAcctinfo;
	}
	
	public void Programmer(String item) { 
		if (item == null) {
			return;
		}
		// Same rule with a leading quote: "'OPS'" becomes "OPS", while "''" is kept unchanged.
		if (item.length() > 2 && item.charAt(0) == '\'') { 
			jobProgrammer = item.substring(1,item.length()-1);
		} else {
			jobProgrammer = item;
		}
	}
	
	public String Programmer() { 
		return jobProgrammer;
	}
	
	public void Error(Expression item) { 
		jobError = item;
	}
	
	public Expression Error() { 
		return jobError;
	}
	
	public void Group(String item) { 
		jobGroup = item;
	}
	
	public String Group() { 
		return jobGroup;
	}
	
	public void User(String item) { 
		jobUser = item;
	}
	
	public String User() { 
		return jobUser;
	}
	
	public void Password(String item) { 
		jobPassword = item;
	}
	
	public String Password() { 
		return jobPassword;
	}
	
	public void Type(Type item) { 
		jobType = item;
	}
	
	public Type Type() { 
		return jobType;
	}
	
	public void OnError(OnError item) { 
		jobOnError = item;
	}
	
	public OnError OnError() { 
		return jobOnError;
	}
	
	public void SecLabel(String item) { 
		jobSecLabel = item;
	}
	
	public String SecLabel() { 
		return jobSecLabel;
	}
	
	public void SysAff(String item) { 
		jobSysAff = item;
	}
	
	public String SysAff() { 
		return jobSysAff;
	}
	
	public void System(String item) { 
		jobSystem = item;
	}
	
	public String System() { 
		return jobSystem;
	}
	
	public void ScheduleEnvironment(String item) { 
		jobScheduleEnvironment = item;
	}
	
	public String ScheduleEnvironment() { 
		return jobScheduleEnvironment;
	}
	
	/**
	 * GJob names come first, then each set's SJob names in set order; duplicates are kept.
	 */
	public LinkedList<String> allJobNames() { 
		LinkedList<String> tmp = new LinkedList<String>();
		//
		// first do the GJobs
		//
		for (GJob gJob: jobGJobs) { 
			tmp.add(gJob.Name());
		}
		//
		// now do all the JobSets
		//
		for (JobSet jSet: jobSets) { 
			for (SJob sJob: jSet.SJobs()) { 
				tmp.add(sJob.Name());
			}
		}
		return tmp;
	}
		
	/**
	 * Moves currentGJob to the new job but leaves currentJobSet as it is.
	 */
	public void addGJob(String name) { 
		currentGJob = new GJob();
		currentGJob.Name(name);
		jobGJobs.add(currentGJob);
	}
	
	/**
	 * Moves currentJobSet; endJobSet() later clears it.
	 */
	public void addJobSet(String name) { 
		currentJobSet = new JobSet();
		currentJobSet.Name(name);
		jobSets.add(currentJobSet);
	}
	
	/**
	 * Searches GJobs first, then every SJob in every set, returning on the first exact name match.
	 */
	public boolean isContained(String theJobName) { 
		for (GJob gJob: jobGJobs) { 
			if (gJob.Name().equals(theJobName)) {
				return true;
			}
		}
		for (JobSet aJobSet: jobSets) { 
			for (SJob sJob: aJobSet.SJobs()) { 
				if (sJob.Name().equals(theJobName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * return all the jobs with which the incoming job is concurrent with
	 * 
	 * @param checkJobName
	 * @return list of jobs
	 */
	private ArrayList<String> concurrentWith(String checkJobName) { 
		// Only GJob CONCURRENT modifiers are examined, and the relation is read both ways: if gjob
		// D lists A, concurrentWith("D") gives [A] and concurrentWith("A") gives [D].
		ArrayList<String> dependencies = new ArrayList<String>();
		for (GJob gJob: jobGJobs) { 
			for (Modifier mod: gJob.Modifiers()) { 
				if (mod.CardType() == CardType.CONCURRENT) {
					for (String aName2: mod.Names()) { 
						if (checkJobName.equals(gJob.Name())) {
							dependencies.add(aName2);
						} else if (checkJobName.equals(aName2)) {
							dependencies.add(gJob.Name());
						}
					}
				}
			}
		}
		return dependencies;
	}
	/**
	 * return all the jobs upon which the incoming job is dependent 
	 * 
	 * @param checkJobName
	 * @return list of jobs
	 */
	public ArrayList<String> dependsUpon(String checkJobName) { 
		ArrayList<String> dependencies = new ArrayList<String>();
		//
		// first check GJobs
		//
		for (GJob gJob: jobGJobs) { 
			for (Modifier mod: gJob.Modifiers()) { 
				for (String aName: mod.Names()) { 
					// AFTER on the checked job adds each named job plus its concurrent partners;
					// BEFORE on another gjob that names the checked job adds that gjob. Example: C
					// AFTER A,B with D CONCURRENT A gives dependsUpon("C") = [A, D, B].
					switch (mod.CardType()) {
						case AFTER:
							if (gJob.Name().equals(checkJobName)) {
								dependencies.add(aName);
								dependencies.addAll(concurrentWith(aName));
							}
							break;
						case BEFORE:
							if (aName.equals(checkJobName)) {
								dependencies.add(gJob.Name());
								dependencies.addAll(concurrentWith(gJob.Name()));
							}
							break;
						default:
							break;
					}
				}
			}
		}
		//
		// now check JobSets
		//
		for (JobSet jSet: jobSets) { 
			for (Modifier mod: jSet.Modifiers()) {
				for (String aName: mod.Names()) { 
					// A set's AFTER modifier makes each member depend on every named job; the name
					// is added once per matching member, and concurrent partners are not added
					// here.
					for (SJob sJob: jSet.SJobs()) {
						if (sJob.Name().equals(checkJobName)) {
							if (mod.CardType() == CardType.AFTER) {
								dependencies.add(aName);
							} 
						} 
					}
					// A BEFORE modifier naming the checked job makes it wait for every member of
					// the set.
					if (aName.equals(checkJobName)) {
						if (mod.CardType() == CardType.BEFORE) {
							for (SJob sJob: jSet.SJobs()) {
								dependencies.add(sJob.Name());
							};
						} 
					} 
				}
			}
		}
		return dependencies;
	}
	
	/**
	 * Check if the job has been satisfied to have another job begin
	 * @param checkJobName
	 * @param dependentJobName - the job that has the dependency on the check job
	 * @param jobStates - job states by job name
	 */
	public ModType isSatisfied(String checkJobName, String dependentJobName,  HashMap<String,JobInput> jobStates) {
		//
		// first check GJobs
		//
		for (GJob gJob: jobGJobs) { 
			for (Modifier mod: gJob.Modifiers()) { 
				for (String aName: mod.Names()) { 
					// For BEFORE the modifier must sit on the dependent gjob and name the checked
					// job; for the AFTER branch below the roles swap.
					if (mod.CardType() == CardType.BEFORE && gJob.Name().equals(dependentJobName) && aName.equals(checkJobName)) {
						// With no when expression the action applies without looking at job state,
						// defaulting to SATISFY.
						if (mod.modWhen == null) {
							if (mod.modAction == null) {
								return ModType.SATISFY;
							}
							return mod.modAction;
						}
						NameValue vars = null;
						// The variables come from the dependent job's state: no entry or no code
						// gives RUN=false; a negative code gives RUN=true and ABENDCC; otherwise
						// RUN=true and RC, e.g. code 4 gives RUN=true, RC=4.
						JobInput ji = jobStates.get(dependentJobName);
						if (ji == null || ji.getCC() == null) { 
							vars = new NameValue("RUN").set(false);
						} else if (ji != null && ji.getCC() < 0) { 
							vars = new NameValue("RUN").set(true).add(new NameValue("ABENDCC").set(ji.getCC()));
						} else if (ji != null) { 
							vars = new NameValue("RUN").set(true).add(new NameValue("RC").set(ji.getCC()));
						}
						// A true condition yields the action or SATISFY; a false one yields
						// otherwise, defaulting to FAIL.
						if (mod.modWhen.evaluate(vars)) {
							if (mod.modAction == null) {
								return ModType.SATISFY;
							}
							return mod.modAction;
						}
						
						if (mod.modOtherwise == null) {
							return ModType.FAIL;
						}
						return mod.modOtherwise;
					} else if (mod.CardType() == CardType.AFTER && gJob.Name().equals(checkJobName) && aName.equals(dependentJobName)) {
						if (mod.modWhen == null) {
							if (mod.modAction == null) {
								return ModType.SATISFY;
							}
							return mod.modAction;
						}
						NameValue vars = null;
						JobInput ji = jobStates.get(dependentJobName);
						if (ji == null || ji.getCC() == null) { 
							vars = new NameValue("RUN").set(false);
						} else if (ji != null && ji.getCC() < 0) { 
							vars = new NameValue("RUN").set(true).add(new NameValue("ABENDCC").set(ji.getCC()));
						} else if (ji != null) { 
							vars = new NameValue("RUN").set(true).add(new NameValue("RC").set(ji.getCC()));
						}
						if (mod.modWhen.evaluate(vars)) {
							if (mod.modAction == null) {
								return ModType.SATISFY;
							}
							return mod.modAction;
						}
						if (mod.modOtherwise == null) {
							return ModType.FAIL;
						}
						return mod.modOtherwise;
					}
				}
			}
		}
		//
		// now check JobSets
		//
		for (JobSet jSet: jobSets) { 
			for (Modifier mod: jSet.Modifiers()) { 
				for (String aName: mod.Names()) { 
				//
				// for job sets, we have to look at both sides of each condition as it's the same modifier for the whole set
				//
					for (SJob sJob: jSet.SJobs()) {
						if (mod.CardType() == CardType.BEFORE && sJob.Name().equals(dependentJobName) && aName.equals(checkJobName)) {
							if (mod.modWhen == null) {
								if (mod.modAction == null) {
									return ModType.SATISFY;
								} 
								return mod.modAction;
							}
							NameValue vars = null;
							JobInput ji = jobStates.get(dependentJobName);
							if (ji == null || ji.getCC() == null) { 
								vars = new NameValue("RUN").set(false);
							} else if (ji != null && ji.getCC() < 0) { 
								vars = new NameValue("RUN").set(true).add(new NameValue("ABENDCC").set(ji.getCC()));
							} else if (ji != null) { 
								vars = new NameValue("RUN").set(true).add(new NameValue("RC").set(ji.getCC()));
							}
							if (mod.modWhen.evaluate(vars)) {
								if (mod.modAction == null) {
									return ModType.SATISFY;
								} 
								return mod.modAction;
							}
							if (mod.modOtherwise == null) {
								return ModType.FAIL;
							}
							return mod.modOtherwise;
						} else if (mod.CardType() == CardType.AFTER && sJob.Name().equals(checkJobName) && aName.equals(dependentJobName)) {
							if (mod.modWhen == null) {
								if (mod.modAction == null) {
									return ModType.SATISFY;
								}
								return mod.modAction;
							}
							NameValue vars = null;
							JobInput ji = jobStates.get(dependentJobName);
							if (ji == null || ji.getCC() == null) { 
								vars = new NameValue("RUN").set(false);
							} else if (ji != null && ji.getCC() < 0) { 
								vars = new NameValue("RUN").set(true).add(new NameValue("ABENDCC").set(ji.getCC()));
							} else if (ji != null) { 
								vars = new NameValue("RUN").set(true).add(new NameValue("RC").set(ji.getCC()));
							}
							if (mod.modWhen.evaluate(vars)) {
								if (mod.modAction == null) {
									return ModType.SATISFY;
								}
								return mod.modAction;
							}
							if (mod.modOtherwise == null) {
								return ModType.FAIL;
							}
							return mod.modOtherwise;
						}
					}
				}
			}
		}
		// No modifier names this pair, so nothing blocks the dependent job.
		return ModType.SATISFY;
	}
	
	/**
	 * Returns the group most recently built with the int constructor; the XML constructor does not
	 * change it.
	 */
	public static JECJobGroup currentJECJobGroup() { 
		return currentJECJobGroup;
	}
	
	private static JECJobGroup currentJECJobGroup;
	
	/**
	 * Starts a group for building through the add methods, with type RUN and empty name, account
	 * and programmer.
	 */
	public JECJobGroup(int jobid) {
		jobID = jobid;
		jobType = Type.RUN;
		jobName = "";
		jobAcctinfo = "";
		jobProgrammer = "";
		jobUser = null;
		jobGroup =  null;
		jobError = null;
		jobOnError = null;
		jobSecLabel = null;
		jobSysAff = null;
		jobSystem = null;
		jobScheduleEnvironment = null;
		jobGJobs = new LinkedList<GJob>();
		jobSets = new LinkedList<JobSet>();
		// Records this instance statically as the current group, replacing any earlier one.
		currentJECJobGroup = this;
		// The shared registry is created lazily by whichever constructor runs first;
		// addJECJobGroup depends on that.
		if (jobGroups == null) { 
			jobGroups = new HashMap<String, JECJobGroup>();
		}
	}
	public JobSet currentJobSet() { 
		return currentJobSet;
	}
	/**
	 * Only clears the cursor; the set stays in jobSets.
	 */
	public void endJobSet() { 
		currentJobSet = null;
	}
	public GJob currentGJob() { 
		return currentGJob;
	}
	public Modifier currentModifier() { 
		return currentModifier;
	}
	/**
	 * Keyed by the group's current name, so a later group with the same name replaces the earlier
	 * entry; the name should be set before this call.
	 */
	public static void addJECJobGroup(JECJobGroup jobGroup) { 
		jobGroups.put(jobGroup.Name(), jobGroup);
	}
	/**
	 * Shared by all instances; only addJECJobGroup writes to it.
	 */
	private static HashMap<String, JECJobGroup> jobGroups; 

	/**
	 * Writes a JCL outline of the job group
	 * @param ps
	 * @param asJCL
	 */
	public void generate(PrintStream ps,boolean asJCL) {
		// Prints three lines: the JOBGROUP card, a placeholder comment line and the ENDGROUP card.
		ps.println("//" + jobName + " JOBGROUP");
		ps.println("//* ... ");
		ps.println("//" + jobName + " ENDGROUP");
	}

	/**
	 * Used in generating the XML for the Job Group
	 */
	public String repr() { 
		// Writes the settings block first, then the job sets, then the gjobs, the order the XML
		// constructor expects so that each gjob tag clears the job-set cursor.
		String output = ""; 
		output = output + "<jobgroup>";
		output = output + "<name>" + jobName + "</name>";
		if (jobType == null ) { 
			output = output + "<type/>";
		} else { 
			output = output + "<type>";
			switch (jobType) {
				case RUN:
					output = output + "RUN";
					break;
				case COPY:
					output = output + "COPY";
					break;
				case HOLD:
					output = output + "HOLD";
					break;
				case JCLHOLD:
					output = output + "JCLHOLD";
					break;
				case SCAN:
					output = output + "SCAN";
					break;
				case GENJCL:
					output = output + "GENJCL";
					break;
				case GENXML:
					output = output + "GENXML";
					break;
				default:
					break;
			}
			output = output + "</type>";
		}
		if (jobUser == null) { 
			output = output + "<user/>";
		} else { 
			output = output + "<user>" + jobUser + "</user>";
		}
		if (jobPassword == null) { 
			output = output + "<password/>";
		} else { 
			output = output + "<password>" + jobPassword + "</password>";
		}
		if (jobGroup == null) { 
			output = output + "<group/>";
		} else { 
			output = output + "<group>" + jobGroup + "</group>";
		}
		if (jobSecLabel == null) { 
			output = output + "<seclabel/>";
		} else { 
			output = output + "<seclabel>" + jobSecLabel + "</seclabel>";
		}
		if (jobOnError == null) { 
			output = output + "<onerror/>";
		} else { 
			output = output + "<onerror>";
			switch (jobOnError) {
				case SUSPEND:
					output = output + "SUSPEND";
					break;
				case STOP:
					output = output + "STOP";
					break;
				case FLUSH:
					output = output + "FLUSH";
					break;
				default:
					break;
			}
			output = output + "</onerror>";
		}
		if (jobError == null) { 
			output = output + "<error/>";
		} else { 
			output = output + "<error>" + jobError.repr() + "</error>";
		}
		if (jobSysAff == null) { 
			output = output + "<sysaff/>";
		} else { 
			output = output + "<sysaff>" + jobSysAff + "</sysaff>";
		}
		if (jobSystem == null) { 
			output = output + "<system/>";
		} else { 
			output = output + "<system>" + jobSystem + "</system>";
		}
		if (jobScheduleEnvironment == null) { 
			output = output + "<schenv/>";
		} else { 
			output = output + "<schenv>" + jobScheduleEnvironment + "</schenv>";
		}
		output = output + "</jobgroup>";
		// When a list is empty a placeholder tag such as <jobsets/> is written; the reader ignores
		// it.
		if (jobSets != null && !jobSets.isEmpty()) { 
			for (JobSet js: jobSets) {
				output = output + js.repr();
			}
		} else { 
			output = output + "<jobsets/>";
		}
		if (jobGJobs != null && !jobGJobs.isEmpty()) { 
			for (GJob gjob: jobGJobs) {
				output = output + gjob.repr();
			}
		} else { 
			output = output + "<gjobs/>";
		}
		return output;
	}

	/**
	 * Constructor from xml
	 */
	public JECJobGroup(EBPPersistent.XMLDoc xmlDoc) { 
		// Lists and the registry are set up before the null check so even an empty group walks
		// cleanly; unset fields, including the type, stay null here.
		jobSets = new LinkedList<JobSet>();
		jobGJobs = new LinkedList<GJob>();
		if (jobGroups == null) { 
			jobGroups = new HashMap<String, JECJobGroup>();
		}
		if (xmlDoc == null) { 
			return;
		}
		// Tags are read as a flat sequence, and the cursor fields decide where each sjob or
		// modifier tag is attached.
		while (xmlDoc.moreTags()) { 
			String nextTag = xmlDoc.nextTag();
			if (nextTag == null) {
				return;
			}
			// The settings block is read from its own nested document; unknown tags inside it are
			// skipped, and unrecognised type or onerror text leaves that field unchanged.
			if (nextTag.equals("jobgroup")) { 
				EBPPersistent.XMLDoc innerXmlDoc = xmlDoc.nextXMLDoc();
				if (innerXmlDoc != null) { 
					while (innerXmlDoc.moreTags()) { 
						String innerTag = innerXmlDoc.nextTag();
						if (innerTag == null) {
							break;
						} else if (innerTag.equals("name")) { 
							jobName = innerXmlDoc.nextString();
						} else if (innerTag.equals("type")) { 
							String jts = innerXmlDoc.nextString();
							if ("RUN".equals(jts)) { 
								jobType = Type.RUN;
							} else if ("COPY".equals(jts)) { 
								jobType = Type.COPY;
							} else if ("HOLD".equals(jts)) { 
								jobType = Type.HOLD;
							} else if ("JCLHOLD".equals(jts)) { 
								jobType = Type.JCLHOLD;
							} else if ("SCAN".equals(jts)) { 
								jobType = Type.SCAN;
							} else if ("GENJCL".equals(jts)) { 
								jobType = Type.GENJCL;
							} else if ("GENXML".equals(jts)) { 
								jobType = Type.GENXML;
							} 
						} else if (innerTag.equals("user")) { 
							jobUser = innerXmlDoc.nextString();
						} else if (innerTag.equals("password")) { 
							jobPassword = innerXmlDoc.nextString();
						} else if (innerTag.equals("group")) { 
							jobGroup = innerXmlDoc.nextString();
						} else if (innerTag.equals("seclabel")) { 
							jobSecLabel = innerXmlDoc.nextString();
						} else if (innerTag.equals("onerror")) { 
							String oe = innerXmlDoc.nextString();
							if ("FLUSH".equals(oe)) { 
								jobOnError = OnError.FLUSH;
							} else if ("STOP".equals(oe)) { 
								jobOnError = OnError.STOP;
							} else if ("SUSPEND".equals(oe)) { 
								jobOnError = OnError.SUSPEND;
							} 
						} else if (innerTag.equals("error")) { 
							jobError = new Expression(innerXmlDoc.nextXMLDoc());
						} else if (innerTag.equals("system")) { 
							jobSystem = innerXmlDoc.nextString();
						} else if (innerTag.equals("sysaff")) { 
							jobSysAff = innerXmlDoc.nextString();
						} else if (innerTag.equals("schenv")) { 
							jobScheduleEnvironment = innerXmlDoc.nextString();
						}
					}
				}
			} else if (nextTag.equals("gjob")) { 
				// A gjob becomes the target for the modifier tags that follow, and clearing
				// currentJobSet keeps them from attaching to an earlier set.
				jobGJobs.add(currentGJob = new GJob(xmlDoc.nextXMLDoc()));
				currentJobSet = null;
			} else if (nextTag.equals("jobset")) { 
				// A jobset becomes the target for the following sjob and modifier tags;
				// currentGJob is cleared for the same reason.
				jobSets.add(currentJobSet = new JobSet(xmlDoc.nextXMLDoc()));
				currentGJob = null;
			} else if (nextTag.equals("sjob") && currentJobSet != null) { 
				currentJobSet.jobSetSJobs.add(new SJob(xmlDoc.nextXMLDoc()));
			} else if (nextTag.equals("after")) { 
				// A job set takes priority over a gjob; with neither cursor set the modifier tag
				// is skipped.
				if (currentJobSet != null) { 
					currentJobSet.jobSetModifiers.add(new Modifier(xmlDoc.nextXMLDoc(), CardType.AFTER));
				} else if (currentGJob != null) {
					currentGJob.Gmodifiers.add(new Modifier(xmlDoc.nextXMLDoc(), CardType.AFTER));
				}
			} else if (nextTag.equals("before")) { 
				if (currentJobSet != null) { 
					currentJobSet.jobSetModifiers.add(new Modifier(xmlDoc.nextXMLDoc(), CardType.BEFORE));
				} else if (currentGJob != null) {
					currentGJob.Gmodifiers.add(new Modifier(xmlDoc.nextXMLDoc(), CardType.BEFORE));
				}
			} else if (nextTag.equals("concurrent")) { 
				if (currentJobSet != null) { 
					currentJobSet.jobSetModifiers.add(new Modifier(xmlDoc.nextXMLDoc(), CardType.CONCURRENT));
				} else if (currentGJob != null) {
					currentGJob.Gmodifiers.add(new Modifier(xmlDoc.nextXMLDoc(), CardType.CONCURRENT));
				}
			}
		}
	}
}

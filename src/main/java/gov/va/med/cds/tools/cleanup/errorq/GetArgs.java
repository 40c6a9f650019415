package gov.va.med.cds.tools.cleanup.errorq;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses command line options.
 * 
 * <p>Options:</p>
 * <ul>
 * <li>-?  prints out the usage</li>
 * <li>-help   prints out the usage</li>
 * </ul>
 */
public class GetArgs {
  /**
   * Pass UNARY_ONLY or BINARY_ONLY as the boolean unary argument of the constructors. True puts
   * argNames in the unary list and false puts it in the binary list.
   */
  public static final boolean UNARY_ONLY = true;
  public static final boolean BINARY_ONLY = false;
  private String mainClass;
  private Properties pairs = new Properties();
  private String[] binaryOpts = new String[0];
  /**
   * Each entry is one parenthesized group. checkExclusive requires exactly one member of every
   * group to be present in pairs.
   */
  private ArrayList<String[]> exclusiveBinaryOpts = new ArrayList();
  private String[] unaryOpts = new String[0];
  private ArrayList<String[]> exclusiveUnaryOpts = new ArrayList();
  private String[] requiredOpts = new String[0];

  /**
   * Parse the binary and unary options.
   * Note that an option preceded by a &quot;(&quot; and followed by
   * a &quot;)&quot; indicates that exactly one option from that set
   * must be defined.
   * 
   * @param parent Used to identify the invoking code.
   * @param args String[] from the command line.
   * @param binary Used to identify the options that can have a single value.
   * @param unary Used to identify the entries in args that are options
   * that take no values.
   */
  public GetArgs(Class parent, String[] args, String binary, String unary) {
    init(parent, args, binary, unary, null);
  }

  /**
   * Parse arguments based on unary param similar to other constructors.
   * 
   * @param parent Used to identify the invoking code.
   * @param args String[] from the command line.
   * @param argNames Used to identify the options that can have a single value or that
   * take no values.
   * @param unary Indicates how to instantiate <code>args</code> (see other constructors).
   */
  public GetArgs(Class parent, String[] args, String argNames, boolean unary) {
    // Only one list is filled from argNames. The other list stays an empty array.
    init(parent, args, unary ? null : argNames, unary ? argNames : null, null);
  }

  /**
   * Parse all arguments and enforce the specification of those that are in required.
   * 
   * @param parent Used to identify the invoking code.
   * @param args String[] from the command line.
   * @param binary Used to identify the options that can have a single value.
   * @param unary Used to identify the entries in args that are options
   * that take no values.
   * @param required Used to identify the options that are mandatory.
   */
  public GetArgs(Class parent, String[] args, String binary, String unary,
      String required) {
    init(parent, args, binary, unary, required);
  }

  /**
   * Parse both types of arguments if necessary and enforce the presence of the
   * required arguments in <code>required</code>.
   * 
   * @param parent Used to identify the invoking code.
   * @param args String[] from the command line.
   * @param argNames Used to identify the options that can have a single value or that
   * take no values.
   * @param required Used to identify the mandatory binary or unary arguments.
   * @param unary Indicates how to instantiate <code>args</code> (see other constructors).
   */
  public GetArgs(Class parent, String[] args, String argNames, String required,
      boolean unary) {
    init(parent, args, unary ? null : argNames, unary ? argNames : null, required);
  }

  /**
   * Note that an option preceded by a &quot;(&quot; and followed by
   * a &quot;)&quot; indicates that exactly one option from that set
   * must be defined. A required option written as
   * &quot;[name=value]&quot; indicates a default value.
   */
  private void init(Class parent, String[] args, String binaryOpts,
      String unaryOpts, String requiredOpts) {
    String opt;
    boolean unary;
    boolean hasRequired;
    // A null or empty required string means no option is checked as mandatory.
    hasRequired = ((null != requiredOpts) && (0 != requiredOpts.length()));
    mainClass = parent.getName();
    if (null != unaryOpts && 0 != unaryOpts.length()) {
      this.unaryOpts = exclusiveOpts(unaryOpts.split(":"), true);
    }
    if (null != binaryOpts && 0 != binaryOpts.length()) {
      this.binaryOpts = exclusiveOpts(binaryOpts.split(":"), false);
    }
    if (hasRequired) {
      // Defaults are stored before args are read, so a value given on the command line overwrites
      // its default.
      this.requiredOpts = requiredOpts.split(":");
      // addDefaults rewrites each "[name=value]" entry to the bare name in place, so
      // missingRequired and isRequired compare bare names.
      addDefaults(this.requiredOpts);
    }
    for (int i = 0; i < args.length; i++) {
      unary = false;
      // The first character, normally '-', is dropped, so "-port" is stored under "port". An empty
      // argument string throws StringIndexOutOfBoundsException.
      opt = args[i].substring(1);
      // An argument equal to the parent's class name is not reported as unknown, and is skipped.
      if (!(unary = isUnaryOpt(opt)) && !isBinaryOpt(opt)
          && !parent.getName().equals(args[i])) {
        unknownOpt(args[i], parent);
      } else if (!parent.getName().equals(args[i])) {
        // A binary option takes the next argument as its value and skips it. A binary option given
        // last throws ArrayIndexOutOfBoundsException. A repeated option keeps its last value.
        pairs.put(opt, unary ? "true" : args[++i]);
      }
    }
    // Usage is shown when a required option is absent or any exclusive group does not have exactly
    // one member set.
    if ((hasRequired && missingRequired()) || checkExclusive()) {
      showUsage(parent);
    }
  }

  /**
   * The whole entry must match. The first group is greedy, so "[a=b=c]" gives name "a=b" and value
   * "c".
   */
  private final Pattern defaultOptsPattern = Pattern.compile("\\[(.+)=(.+)\\]");

  /**
   * Insure that any default values are kept and removed
   * from the opts string. Rather than checking for the optional
   * values in the actual parse methods we just set the default values
   * for each requested parameter with default values here.
   */
  private void addDefaults(String[] opts) {
    Matcher match = null;
    String value;
    for (int i = 0; i < opts.length; i++) {
      if ((match = defaultOptsPattern.matcher(opts[i])).matches()) {
        opts[i] = match.group(1);
        value = match.group(2);
        pairs.put(opts[i], value);
      }
    }
  }

  /**
   * Returns true when any group has zero or several members present. Defaults count as present.
   */
  private boolean checkExclusive() {
    Iterator iter = exclusiveUnaryOpts.iterator();
    String[] opts;
    int excluded;
    int i;
    while (iter.hasNext()) {
      excluded = 0;
      opts = (String[]) iter.next();
      for (i = 0; i < opts.length; i++) {
        excluded += pairs.containsKey(opts[i]) ? 1 : 0;
      }
      if (1 != excluded) {
        return true;
      }
    }
    iter = exclusiveBinaryOpts.iterator();
    while (iter.hasNext()) {
      excluded = 0;
      opts = (String[]) iter.next();
      for (i = 0; i < opts.length; i++) {
        excluded += pairs.containsKey(opts[i]) ? 1 : 0;
      }
      if (1 != excluded) {
        return true;
      }
    }
    return false;
  }

  /**
   * Strips the parentheses in place and collects every entry from "(" through the entry ending in
   * ")". For example "a:(b:c:d):e" returns a,b,c,d,e with the group b,c,d. All groups from one
   * call land in a single group.
   */
  private String[] exclusiveOpts(String[] opts, boolean unary) {
    boolean exclusiveGroup = false;
    // The list is backed by opts, so set writes through and toArray(opts) returns that same array.
    List<String> optsL = Arrays.asList(opts);
    ArrayList<String> exclusives = new ArrayList();
    Iterator iter = optsL.iterator();
    String opt;
    String optRef;
    while (iter.hasNext()) {
      optRef = opt = (String) iter.next();
      if (opt.startsWith("(")) {
        exclusiveGroup = true;
        opt = opt.substring(1);
      } else if (exclusiveGroup && opt.endsWith(")")) {
        exclusiveGroup = false;
        exclusives.add(opt = opt.substring(0, opt.length() - 1));
      }
      if (exclusiveGroup) {
        exclusives.add(opt);
      }
      optsL.set(optsL.indexOf(optRef), opt);
    }
    if (0 != exclusives.size()) {
      if (unary) {
        exclusiveUnaryOpts.add(exclusives.toArray(new String[exclusives.size()]));
      } else {
        exclusiveBinaryOpts.add(exclusives.toArray(new String[exclusives.size()]));
      }
    }
    return optsL.toArray(opts);
  }

  private boolean missingRequired() {
    for (int i = 0; i < requiredOpts.length; i++) {
      if (!hasOpt(requiredOpts[i])) {
        return true;
      }
    }
    return false;
  }

  private boolean isRequired(String arg) {
    for (int i = 0; i < requiredOpts.length; i++) {
      if (arg.equals(requiredOpts[i])) {
        return true;
      }
    }
    return false;
  }

  private boolean isUnaryOpt(String arg) {
    for (int i = 0; i < unaryOpts.length; i++) {
      if (arg.equals(unaryOpts[i])) {
        return true;
      }
    }
    return false;
  }

  private boolean isBinaryOpt(String arg) {
    for (int i = 0; i < binaryOpts.length; i++) {
      if (arg.equals(binaryOpts[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * An absent option yields 0. A non-numeric value throws NumberFormatException.
   */
  public int getIntArg(String arg) {
    String value;
    value = (String) pairs.get(arg);
    if (null == value) {
      value = "0";
    }
    return Integer.parseInt(value);
  }

  public String getArg(String arg) {
    return (String) pairs.get(arg);
  }

  /**
   * True for any option present, binary ones included.
   */
  public boolean getUnaryOpt(String arg) {
    return pairs.containsKey(arg);
  }

  public int getIntArg(String arg, int defaultValue) {
    return pairs.containsKey(arg) ? Integer.parseInt((String) pairs.get(arg))
                                  : defaultValue;
  }

  public String getArg(String arg, String defaultValue) {
    return pairs.containsKey(arg) ? (String) pairs.get(arg) : defaultValue;
  }

  public boolean getUnaryOpt(String arg, boolean defaultValue) {
    return pairs.containsKey(arg) ? true : defaultValue;
  }

  /**
   * arg may be a colon-separated list of alternatives. Any one of them being present is enough.
   */
  public boolean hasOpt(String arg) {
    String[] opts = arg.split(":");
    for (String opt : opts) {
      if (pairs.containsKey(opt.trim())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Terminates the JVM after printing.
   */
  public void usage(int exitValue) {
    usage();
    System.exit(exitValue);
  }

  /**
   * Tries a usage(int) declared on parent with argument 1, then a no-arg usage(), then this
   * class's usage(1). Both are invoked with a null target, so only static methods succeed.
   * Inherited methods are not found by getDeclaredMethod.
   */
  private void showUsage(Class parent) {
    Method usageMethod = null;
    try {
      usageMethod = parent.getDeclaredMethod("usage", new Class[]{int.class});
      usageMethod.invoke(null, new Integer(1));
    } catch (Exception e) {
      try {
        usageMethod = parent.getDeclaredMethod("usage",
            new Class[]{});
        usageMethod.invoke(null, (Object[]) null);
      } catch (Exception e1) {
        usage(1);
      }
    }
  }

  /**
   * Prints e.g. "java Main [-v] -port port.value". Optional options are bracketed.
   */
  public void usage() {
    boolean optional;
    StringBuffer usageStr = new StringBuffer("java ");
    usageStr.append(mainClass);
    optional = true;
    for (int i = 0; i < unaryOpts.length; i++) {
      optional = !isRequired(unaryOpts[i]);
      usageStr.append((optional ? " [-" : " -") + unaryOpts[i]
                      + (optional ? "]" : ""));
    }
    for (int i = 0; i < binaryOpts.length; i++) {
      optional = !isRequired(binaryOpts[i]);
      usageStr.append((optional ? " [-" : " -") + binaryOpts[i] + " "
                      + binaryOpts[i] + ".value" + (optional ? "]" : ""));
    }
    System.err.println(usageStr.toString() + "\n");
  }

  public void unknownOpt(String opt, Class parent) {
    // If the parent's usage returns instead of exiting, the ignoring message is still printed.
    if ("-?".equals(opt) || "-help".equals(opt)) {
      showUsage(parent);
    }
    System.err.println("Ignoring unknown option '" + opt + "' for " + mainClass
                       + ". Continuing...");
  }

}

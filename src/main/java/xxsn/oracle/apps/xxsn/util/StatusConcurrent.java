/*
 * Helpers for an Oracle concurrent request: timestamped lines to the request log, plain lines and
 * a boxed header and footer to the output file, and final completion. setStatusConcurrent ends the
 * JVM, so it must be the last call a program makes.
 */
package xxsn.oracle.apps.xxsn.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import oracle.apps.fnd.cp.request.CpContext;
import oracle.apps.fnd.cp.request.LogFile;
import oracle.apps.fnd.cp.request.OutFile;
import oracle.apps.fnd.cp.request.ReqCompletion;

public class StatusConcurrent{

	public void wtrLog(String msg, LogFile log){
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTime(new Date());
		// Each line gets the current local time as day/month/year hour:minute:second plus a
		// hyphen. A new formatter is built per call, and level 0 is passed to writeln.
		log.writeln(dateFormat.format(currentDate.getTime()) + "-" + msg, 0);
	}

	public void wtrOut(String msg, OutFile out){
		out.writeln(msg);
	}

	public void setStatusConcurrent(int statusId, String message, ReqCompletion reqc, CpContext ctxContext){
		// The completion status is set before the JDBC connection is released. System.exit(0) then
		// stops the JVM, so no caller code runs afterwards and the exit code is 0 whatever
		// statusId was.
		reqc.setCompletion(statusId, message);
		ctxContext.releaseJDBCConnection();
		System.exit(0);
	}

	// ***************************************************************************************
	// LOG FOOTER
	// ***************************************************************************************
	public void wtrLogFooter(Integer nContador, LogFile log){
		wtrLog("| Total de Notas processadas : " + nContador, log);
		wtrLog("| Processo finalizado com sucesso.", log);
		wtrLog(
				"+--------------------------------------------------------------------------------------------------------------------------------------+",
				log);
	}

	public void wtrOutHeader(OutFile out){
		out.writeln("===========================================================================================");
		out.writeln("==                                 Notas processadas                                     ==");
		out.writeln("===========================================================================================");
	}

	public void wtrOutFooter(Integer nContador, OutFile out){
		out.writeln("===========================================================================================");
		// "% 10d" right-aligns the count in ten characters, so 42 becomes eight spaces then 42,
		// which keeps the box edge aligned.
		out.writeln("== Total de Notas processadas : " + String.format("% 10d", nContador)
				+ "                                               ==");
		out.writeln("== Processo finalizado com sucesso.                                                      ==");
		out.writeln("===========================================================================================");
	}

}

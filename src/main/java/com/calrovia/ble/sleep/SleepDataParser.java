/*
 * Turns a list of pedometer records into overnight sleep sessions. Records are placed into
 * five-minute slots spanning the earliest to the latest timestamp. Empty slots are filled by
 * stepping the previous slot's status forward. Runs that start at status 1 and reach status 3
 * without meeting a 0 become SleepData entries. Each entry carries a string of per-slot intensity
 * digits, from which calculateSleepQuality derives the minutes spent in each state, the number of
 * waking episodes and a level.
 */
package com.calrovia.ble.sleep;

import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.SleepData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SleepDataParser
{
	/**
	 * Record dates must match this pattern; parseDate returns null when one does not.
	 */
	public static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	
	private static Date parseDate(String date)
	{
		try
		{
			return FORMAT.parse(date);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 
	 * @param allPedometerData
	 *            所有计步数据列表
	 * @return 过夜时段睡眠
	 */
	public static List groupSleepData(List allPedometerData)
	{
		List pedometerDataList = allPedometerData;
		if (pedometerDataList != null && pedometerDataList.size() > 0)
		{
			// 找出最小的时间点和最大的时间点
			Calendar cal = Calendar.getInstance();

			long min = parseDate(((PedometerData) pedometerDataList.get(0)).getDate()).getTime();
			long max = min;
			for (Iterator it = pedometerDataList.iterator(); it.hasNext();)
			{
				PedometerData pedometerData = (PedometerData) it.next();
				long time = parseDate(pedometerData.getDate()).getTime();
				if (time < min)
				{
					min = time;
				}
				else if (time > max)
				{
					max = time;
				}
			}
			// 进行数据分组，并检测不连续的数据。
			cal.setTimeInMillis(min);
			// Truncates to the start of its five-minute slot: 23:07:42 becomes 23:05:00.
			cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) / 5 * 5);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			min = cal.getTimeInMillis();
			cal.setTimeInMillis(max);
			cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) / 5 * 5);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			max = cal.getTimeInMillis();

			// Slots from min to max, both included: 23:05 to 23:20 gives 4 slots.
			int minuteCount = (int) ((max - min) / (1000 * 60 * 5)) + 1;
			long[] minuteDatas = new long[minuteCount];
			int[] timeInfo = new int[minuteCount];
			int[] intensitys = new int[minuteCount];

			// 将数据存放到所属分组
			for (Iterator it = pedometerDataList.iterator(); it.hasNext();)
			{
				PedometerData pedometerData = (PedometerData) it.next();
				cal.setTime(parseDate(pedometerData.getDate()));
				cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) / 5 * 5);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				long time = cal.getTimeInMillis();
				// Slot offset from the rounded min: with min at 23:05, a record at 23:17 rounds to
				// 23:15 and gets index 2.
				int index = (int) ((time - min) / (1000 * 60 * 5));
				if (index >= 0 && index < minuteDatas.length)
				{
					// When several records fall in one slot, the last one in list order wins.
					minuteDatas[index] = time;
					timeInfo[index] = pedometerData.getSleepStatus();
					intensitys[index] = pedometerData.getIntensityLevel();
				}
			}

			// 没有任何数据的分组，初始化时间
			for (int i = 1; i < minuteDatas.length; i++)
			{
				if (minuteDatas[i] <= 0)
				{
					minuteDatas[i] = minuteDatas[i - 1] + (1000 * 60 * 5);
					// 没有数据的时段，根据前一时段的状态推算
					if (timeInfo[i - 1] == 1)
					{
						timeInfo[i] = 2;
					}
					else if (timeInfo[i - 1] == 2)
					{
						timeInfo[i] = 3;
					}
					else
					{
						timeInfo[i] = 0;
					}
				}
			}

			// 获取连续睡眠段落。
			List sleepDataList = new ArrayList();
			// A run opens at a status-1 slot. A later 1 moves the start time forward, a 0 abandons
			// the run and scanning resumes after it, and a 3 closes it. A run that hits the end
			// without a 3 is dropped. Statuses 1,2,2,3 give one session from slot 0 to slot 3 with
			// four intensity digits.
			for (int k = 0; k < timeInfo.length; k++)
			{
				if (timeInfo[k] == 1)
				{
					StringBuffer sleepStatus = new StringBuffer();
					SleepData sleepData = new SleepData();
					for (int j = k; j < timeInfo.length; j++)
					{
						if (timeInfo[j] == 0)
						{
							// 遇到不连续的段落，本段睡眠数据无效，从断点之后继续查找。
							k = j;
							break;
						}
						else if (timeInfo[j] == 1)
						{
							// 睡着时间点
							sleepData.setStartTime(minuteDatas[j]);
						}
						else if (timeInfo[j] == 3)
						{
							// 醒来时间点
							sleepData.setEndTime(minuteDatas[j]);
							sleepStatus.append(intensitys[j]);
							sleepData.setSleepStatus(sleepStatus.toString());
							calculateSleepQuality(sleepData);
							sleepDataList.add(sleepData);
							k = j;
							break;
						}
						sleepStatus.append(intensitys[j]);
					}
				}
			}
			return sleepDataList;
		}

		// Returns null, not an empty list, for null or empty input.
		return null;
	}

	/**
	 * 计算睡眠数据的睡眠质量
	 * 
	 * @param sleepData
	 *            睡眠数据实例
	 */
	private static void calculateSleepQuality(SleepData sleepData)
	{
		if (sleepData == null)
			return;

		int deepSleep = 0, somnolence = 0, wakeUp = 0, timeWakeUp = 0;
		// 根据睡眠状态的字符串拆分成数组
		char[] cs = sleepData.getSleepStatusArray();
		// 判断每个状态点的睡眠状态
		for (char c : cs)
		{
			// Each digit is one five-minute slot: '0' counts as deep sleep, '1' as light sleep,
			// any other digit as awake.
			if (c == '0')
			{
				// 深睡
				deepSleep += 5;
			}
			else if (c == '1')
			{
				// 浅睡
				somnolence += 5;
			}
			else
			{
				// 清醒
				wakeUp += 5;
			}
		}
		// 计算深睡、浅睡、清醒的时长（分钟）
		sleepData.setDeepSleep(deepSleep);
		sleepData.setSomnolence(somnolence);
		sleepData.setWakeUp(wakeUp);

		// 寻找所有醒着的时间点
		Pattern ptn = Pattern.compile("[2-5][2-5]+");
		String sleepStatus = sleepData.getSleepStatus();
		Matcher matcher = ptn.matcher(sleepStatus);
		// 计算次数
		while (matcher.find())
		{
			timeWakeUp++;
		}
		sleepData.setTimeWakeUp(timeWakeUp);

		// 获取该时间段睡眠质量等级
		double total = (double) sleepData.getDeepSleep() / (sleepData.getWakeUp() + sleepData.getDeepSleep() + sleepData.getSomnolence());
		// 判断等级
		if (total > 0.85)
		{
			sleepData.setAvgLevel(0);
		}
		else if (total > 0.65)
		{
			// 良好
			sleepData.setAvgLevel(1);
		}
		else
		{
			// 睡眠不足
			sleepData.setAvgLevel(2);
		}
	}
}
